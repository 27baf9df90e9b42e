/*
 * Function object returning the application database's stream-availability DAO, fetched again on
 * each call.
 */
package com.ellania.repository

import com.ellania.AggregatorApplication
import com.ellania.data.local.StreamAvailabilityDao

internal object StreamAvailabilityDaoProvider : () -> StreamAvailabilityDao {
    override fun invoke(): StreamAvailabilityDao =
        AggregatorApplication.database.streamAvailabilityDao()
}
