/*
 * Shows a fixed Spanish privacy policy in a WebView, with an up arrow that leaves the screen.
 * onCreate inflates the layout, clears the action bar title, finds the WebView and loads one HTML
 * string built in code. onSupportNavigateUp sends the toolbar's up arrow to the same back handling
 * as the system Back button. Nothing is read from the network or from files, so the text lives
 * entirely in this source, and changing the policy means editing the string and shipping a new
 * build.
 */
package com.melretra.ui.signup

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.melretra.R

class TermsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run before setContentView so that AppCompat has set up its delegate
        // and theme before the layout is inflated.
        super.onCreate(savedInstanceState)
        // This must come before findViewById; until the layout is set, the WebView lookup below
        // finds nothing.
        setContentView(R.layout.activity_terms)

        // supportActionBar is null when the theme has no action bar, and ?. then skips these
        // calls, so the screen still works without an up arrow. With a bar, the two flags show the
        // arrow that onSupportNavigateUp handles.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // An empty title leaves only the up arrow in the bar instead of the activity's label.
        supportActionBar?.title = ""

        // The explicit non-null type means a missing webView id in activity_terms fails at once
        // with an exception here, not later at loadDataWithBaseURL.
        val webView: WebView = findViewById(R.id.webView)

        // The whole policy is one HTML string joined with +. Paragraphs are separated by <br><br>
        // and the headings by <b> or <br>. The few \n characters render as ordinary spaces in
        // HTML, so only <br> tags start new lines. Quotes inside the text are escaped as \". Web
        // addresses in the text have no <a> tags, so they show as plain text and cannot be tapped.
        // The markup uses no scripts, so the WebView needs no JavaScript setting to show it.
        val content = "<b>Política de privacidad de PIA Podcast</b><br><br>" +
                "Esta Página recoge algunos Datos Personales de sus Usuarios.<br><br>" +
                "Responsable de Tratamiento de los Datos y Propietario. EMPRESA DE EJEMPLO LTDA.<br><br>" +
                "Clases de Datos recogidos. " +
                    "Entre las clases de Datos Personales que esta Página recoge, ya sea directamente o a través de terceros, se encuentran: Cookie y Datos de uso.<br><br>" +
                    "Otros Datos Personales recogidos pueden encontrarse descritos en otros apartados de la presente política de privacidad " +
                    "o en un texto explicativo específico mostrado contextualmente en el momento de la recogida de dichos Datos.<br><br>" +
                    "Los Datos Personales pueden ser proporcionados por el Usuario por su propia voluntad, " +
                    "o bien ser recogidos automáticamente durante la utilización de esta Página.<br><br>" +
                    "Salvo que se indique lo contrario, el uso de Cookies –o de otros medios de seguimiento– por esta Página o por los propietarios de servicios de terceros utilizados por esta Página, " +
                    "tiene como finalidad la identificación de los Usuarios y el registro de sus preferencias, con la única finalidad de prestar el servicio solicitado por el Usuario.<br><br>" +
                    "La negativa del Usuario a proporcionar ciertos Datos Personales podría imposibilitar a esta Página la prestación de sus servicios.<br><br>" +
                    "El Usuario asume la responsabilidad por los Datos Personales de terceros publicados o compartidos mediante esta Página y declara que tiene derecho a comunicarlos o difundirlos públicamente, " +
                    "liberando al Responsable de Tratamiento de toda responsabilidad al respecto.<br><br>" +
                    "Modalidad y lugar del Tratamiento de los Datos recogidos.<br><br>" +
                "Modalidades de Tratamiento. " +
                    "El Responsable de Tratamiento tratará los Datos de los Usuarios de manera adecuada y adoptará las medidas de seguridad apropiadas para impedir el acceso, la revelación, alteración o destrucción no autorizados de los Datos.<br><br>" +
                    "Podrán acceder a los Datos los Encargados del Tratamiento, en caso de que sean nombrados, así como los empleados involucrados en el tratamiento. " +
                    "También podrán acceder a los Datos los contratistas externos que presten servicios al Responsable de Tratamiento, tales como proveedores externos de servicios técnicos, " +
                    "empresas de mensajería, \"hosting providers\", empresas de informática, agencias de comunicación. " +
                    "Se podrá solicitar al Responsable de Tratamiento en cualquier momento una lista actualizada de dichas personas.<br><br>" +
                "Lugar. Los Datos serán tratados en la sede del Responsable de Tratamiento, salvo que se especifique lo contrario en algún otro apartado de este documento.<br><br>" +
                "Período de Conservación. Los Datos serán tratados durante el plazo necesario para prestar el servicio solicitado por el Usuario, o el que se requiera en función de las finalidades descritas en este documento, " +
                    "y el Usuario tendrá en todo momento la facultad de solicitar la interrupción de su Tratamiento o la cancelación de los Datos.<br><br>" +
                    "Finalidad del Tratamiento de los Datos recogidos. Los Datos relativos al Usuario son recogidos para permitir la prestación de los servicios propios de la Página, así como para las siguientes finalidades: Estadísticas e Interacción con redes sociales y plataformas externas.\n" +
                    "Los Datos Personales utilizados para cada finalidad son descritos en los apartados específicos de este documento.<br><br>" +
                "Información detallada del tratamiento de los Datos Personales. Se recogen Datos Personales para las siguientes finalidades y utilizando los siguientes servicios:<br><br>" +
                "ESTADÍSTICAS<br>" +
                    "Los servicios contenidos en esta sección, permiten al Propietario monitorizar y analizar el tráfico web y pueden ser utilizados para rastrear el comportamiento del Usuario.<br><br>" +
                    "Sistema de estadísticas propio (Esta Página). Esta Página utiliza un sistema de estadísticas interno que no involucra a terceros.<br><br>" +
                    "Datos Personales recogidos: Cookie y Datos de uso.<br><br>" +
                    "Google Analytics (Google). Google Analytics es un servicio de análisis web prestado por Google Inc. (\"Google\"). " +
                    "Google utiliza los Datos recogidos para rastrear y examinar el uso de esta Página, para preparar informes de sus actividades y compartirlos con otros servicios de Google.<br>" +
                    "Google puede utilizar los Datos recogidos para contextualizar y personalizar los anuncios de su propia red de publicidad. Para darse de baja visite: tools.google.com/dlpage/gaoptout?hl=es.<br>" +
                    "Datos Personales recogidos: Cookie y Datos de uso.<br><br>" +
                "Interacción con redes sociales y plataformas externas. Estos servicios permiten interactuar con redes sociales u otras plataformas externas directamente desde las páginas de esta Página.<br><br>" +
                    "Las interacciones y la información obtenida por esta Página siempre estarán sometidas a la configuración de privacidad del Usuario en cada red social.<br>" +
                    "En caso de que se instale un servicio que permita interactuar con redes sociales, es posible que aunque los Usuarios no utilicen el servicio, éste recoja datos de tráfico web relativos a las páginas en las que estén instalados.<br>" +
                    "Botón \"Me gusta\" y widgets sociales de Facebook (Facebook)<br>" +
                    "El botón \"Me gusta\" y los widgets sociales de Facebook son servicios de interacción con la red social Facebook, prestados por Facebook Inc.<br>" +
                    "Datos Personales recogidos: Cookie y Datos de uso.<br><br>" +
                    "Comentarios de Facebook. Insertamos el plugin de Comentarios de Facebook para permitirle dejar comentarios en nuestro sitio web usando su cuenta de Facebook. Este complemento puede recopilar su dirección IP, su agente de usuario del navegador, almacenar y recuperar cookies en su navegador, incorporar seguimiento adicional y supervisar su interacción con la interfaz de comentarios, incluida la correlación de su cuenta de Facebook con cualquier acción que realice dentro de la interfaz (tales como \"me gusta\" el comentario de alguien, respondiendo a otros comentarios), si ha iniciado sesión en Facebook. Para obtener más información sobre cómo se pueden usar estos datos, consulte la política de privacidad de datos de Facebook: https://www.facebook.com/about/privacy/update<br><br>" +
                    "Moderación de Comentarios de Facebook. Recopilamos los datos relacionados con los Comentarios de Facebook que se publican, solo a partir de su consentimiento que otorga antes de publicar un Comentario de Facebook en nuestro sitio web. Estos datos incluyen su nombre de cuenta de Facebook, identificador único de cuenta de Facebook, identificador único asociado al comentario publicado en Facebook, identificador único de objeto gráfico abierto de la página web en la que publicó el comentario, identificador único asociado al comentario principal si responde a un mensaje existente comentario. Estos datos se utilizan para mostrar los comentarios recientes de Facebook realizados en todo nuestro sitio web y / o para mostrar los comentarios anteriores realizados en páginas web que no son SSL antes de mover nuestro sitio web a SSL. Puede revocar este consentimiento en cualquier momento enviándonos un correo electrónico.<br><br>" +
                    "Botones oficiales de me gusta de Facebook, recomienda de Facebook, comparte de Facebook. Incorporamos un widget de Facebook para que pueda ver la cantidad de me gusta / acciones / recomienda y \"me gusta / compartir / recomendar\" en nuestras páginas web. Este widget puede recopilar su dirección IP, su agente de usuario del navegador web, almacenar y recuperar cookies en su navegador, incorporar seguimiento adicional y supervisar su interacción con el widget, incluida la correlación de su cuenta de Facebook con cualquier acción que realice dentro del widget (como \"Me gusta / comparte / recomienda\" nuestra página web), si ha iniciado sesión en Facebook. Para obtener más información sobre cómo se pueden usar estos datos, consulte la política de privacidad de datos de Facebook: https://www.facebook.com/about/privacy/update<br><br>" +
                    "Botón oficial de Twitter Tweet. Usamos un widget de Twitter Tweet en nuestro sitio web. Como resultado, nuestro sitio web realiza solicitudes a los servidores de Twitter para que usted pueda twittear nuestras páginas web usando su cuenta de Twitter. Estas solicitudes hacen que su dirección IP sea visible para Twitter, quien puede usarla de acuerdo con su política de privacidad de datos: https://twitter.com/en/privacy#update<br><br>" +
                    "Google Adx, AdWords y Google Remarketing. Usamos el programa de publicidad en línea Google AdWords y la tecnología de Google Remarketing, ambos operados por la empresa Google Inc. (\"Google\").<br><br>" +
                    "Para la medición de la conversión con Google AdWords, una cookie de seguimiento de conversión se coloca cuando un usuario hace clic en un anuncio entregado por Google (\"ADS\") en cualquier página de esta Página. " +
                    "Las cookies de seguimiento de conversión expiran después de 30 días y no se utilizan para la identificación personal. Google utiliza una cookie distinta para cada cliente de AdWords de Google y " +
                    "no hay consolidación de los datos de las cookies con otros datos. Si el usuario hace clic en uno de nuestros anuncios y procede a una página equipada con una etiqueta de conversión " +
                    "y la cookie todavía no ha caducado, la conversión se documenta. Con la ayuda de la cookie de seguimiento de conversión vemos el número total de conversiones y somos capaces de revisar el desempeño de nuestros anuncios. " +
                    "Usted puede encontrar más información acerca de Google AdWords aquí.<br><br>" +
                    "Al hacer clic en uno de nuestros anuncios, se coloca una cookie Google Remarketing. Esta cookie ayuda, en un momento posterior, a mostrarle al usuario avisos al navegar por las páginas de la red de contenido de Google. " +
                    "Las cookies de remarketing expiran después de 30 días y no se utilizan para la identificación personal. Para obtener más información sobre Google Remarketing, ver aquí.\n" +
                    "Cookies de Google son las que empiezan con \"__ut \".<br><br>" +
                    "Para darse de baja de la publicación de anuncios personalizados en la red de contenido de Google, por favor visite preferencias de anuncios en el Gestor de Google de su cuenta. <br><br>" +
                    "Puede encontrar más información sobre cómo Google usa la información de sitios o aplicaciones donde se usan sus servicios en esta página.<br><br>" +
                "Información adicional sobre la recogida de Datos y su tratamiento<br><br>" +
                "<br>Defensa jurídica. " +
                    "Los Datos Personales del Usuario podrán ser utilizados para la defensa jurídica del Propietario en juicio o en las fases prejudiciales " +
                    "previas a un posible pleito derivado del uso abusivo por parte del Usuario de esta Página o de los servicios relacionados.<br><br>" +
                    "Información adicional acerca de los Datos Personales del Usuario. " +
                    "Además de las informaciones contenidas en esta política de privacidad, esta Página podrá proporcionar al Usuario información contextual relativa a servicios específicos o a la recogida y tratamiento de los Datos Personales.<br><br>" +
                    "Log del sistema y mantenimiento. Por motivos relativos al funcionamiento y el mantenimiento, esta Página y cualesquiera otros servicios de terceros que se utilicen " +
                    "podrán recoger un Log del sistema, esto es, archivos que registren las interacciones y que pueden contener Datos Personales, tales como la dirección IP del Usuario.<br><br>" +
                    "Información no contenida en esta política de privacidad. Se podrá solicitar en cualquier momento información adicional sobre la recogida y el tratamiento de los Datos Personales al Responsable de Tratamiento utilizando sus datos de contacto.<br><br>" +
                    "Ejercicio de los derechos por los Titulares de los Datos. " +
                    "Los titulares a los que se refieren los Datos Personales tienen derecho a obtener en cualquier momento la confirmación de que estos han sido almacenados por el Responsable de Tratamiento, " +
                    "a conocer su contenido y origen, a verificar su exactitud o solicitar que sean completados, cancelados, actualizados o rectificados, a que sean anonimizados o a que se bloqueen aquellos Datos Personales que están siendo tratados en contravención de las leyes, " +
                    "así como a oponerse a su tratamiento por cualquier motivo legítimo. Las solicitudes deberán remitirse al Responsable de Tratamiento utilizando los datos de contacto indicados anteriormente.<br><br>" +
                "Modificación de esta política de privacidad. " +
                    "El Responsable de Tratamiento se reserva el derecho de modificar esta política de privacidad en cualquier momento notificándolo a los Usuarios a través de esta página. " +
                    "Se recomienda encarecidamente que revisen esta página con frecuencia, tomando como referencia la fecha de la última modificación indicada al final. " +
                    "En el caso de que un Usuario esté en desacuerdo con alguna de las modificaciones realizadas a esta Política, el Usuario deberá cesar en el uso de esta Página y podrá " +
                    "solicitar al Responsable de Tratamiento que elimine sus Datos Personales. Salvo que se indique lo contrario, " +
                    "la política de privacidad vigente en cada momento será de Página a todos los Datos Personales que el Responsable de Tratamiento haya recogido hasta entonces.<br><br>" +
                    "Información acerca de esta política de privacidad. El Responsable de Tratamiento es responsable de esta política de privacidad, que ha sido redactada a partir de los módulos proporcionados por Iubenda y almacenados en los servidores de Iubenda.<br><br>" +
                "Definiciones y referencias legales<br><br>" +
                "Datos Personales (o Datos). Constituye dato personal cualquier información relativa a una persona física, identificada o identificable, aunque sea indirectamente, mediante referencia a cualquier otra información, inclusive a un número de identificación personal.<br><br>" +
                "Datos de Uso. Los datos personales recogidos de forma automática por esta Página (o por servicios de terceros utilizados por esta Página), que podrán incluir: las direcciones IP o nombres de dominio de los ordenadores utilizados por el Usuario que se conecte a esta Página, las direcciones URI (Uniform Resource Identifier), la hora de la solicitud, el método utilizado para realizar la solicitud al servidor, las dimensiones del archivo obtenido en respuesta, el código numérico indicando el estado de la respuesta del servidor (resultado satisfactorio, error, etc...), el país de origen, las características del navegador y del sistema operativo utilizados por el visitante, las diversas coordenadas temporales de la visita (por ejemplo, el tiempo de permanencia en cada una de las páginas) y los detalles relativos al itinerario seguido dentro de la Página, con especial referencia a la secuencia de páginas consultadas, a los parámetros relativos al sistema operativo y al entorno informático del Usuario.<br><br>" +
                "Usuario. El individuo que utiliza esta Página, que debe coincidir con el Titular de los Datos o bien haber sido autorizado por éste y cuyos Datos Personales son objeto de tratamiento.<br><br>"

        // Loaded as text with a base URL, not as a data URL, so a '#' in the text does not end the
        // page; the text is decoded as UTF-8.
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)

    }

    /**
     * Returning true tells AppCompat the up press has been handled, so it does no parent-activity
     * navigation of its own.
     */
    override fun onSupportNavigateUp(): Boolean {
        // With no back callbacks registered, this finishes the activity and returns to the screen
        // below it in the back stack, which is the same as pressing Back.
        onBackPressed()
        return true

    }

}
