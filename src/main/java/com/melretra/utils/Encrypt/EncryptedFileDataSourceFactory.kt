/*
 * Supplies ExoPlayer with a new decrypting source per request, all sharing one upstream instance.
 */
package com.melretra.utils.Encrypt

import com.google.android.exoplayer2.upstream.DataSource

class EncryptedFileDataSourceFactory(var dataSource: DataSource): DataSource.Factory {
    override fun createDataSource(): DataSource {
        return EncryptedDataSource(dataSource)
    }
}
