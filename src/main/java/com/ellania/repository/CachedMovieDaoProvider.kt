package com.ellania.repository

import com.ellania.AggregatorApplication
import com.ellania.data.local.CachedMovieDao

// Provides the DAO from the application's database.
internal val cachedMovieDao: () -> CachedMovieDao = { AggregatorApplication.database.cachedMovieDao() }
