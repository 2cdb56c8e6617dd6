package tech.lorrelia.creditogrupalpromotor.rest

class NotNetworkAvailableException(private val errorMessage: String = "Not network network available") :
    RuntimeException(errorMessage)
