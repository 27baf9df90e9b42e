package com.ellania.model

import com.google.gson.annotations.SerializedName

/**
 * A film or series as TMDB and the gatekeeper send it, and as the rows, details and player use it.
 * A series' name and first_air_date are read into title and releaseDate.
 */
data class Movie(
    val id: Int,
    @SerializedName(value = "title", alternate = ["name"])
    val title: String = "",
    @Transient // JSON's "name" is read into title; a second field of that name makes Gson refuse the class.
    val name: String? = null,
    val overview: String? = null,
    @SerializedName("poster_path")
    val posterPath: String? = null,
    @SerializedName("backdrop_path")
    val backdropPath: String? = null,
    @SerializedName("vote_average")
    val voteAverage: Double = 0.0,
    @SerializedName(value = "release_date", alternate = ["first_air_date"])
    val releaseDate: String? = null,
    @SerializedName("media_type")
    var mediaType: String? = null,
    var isPlayable: Boolean? = null,
    var isVerified: Boolean = false,
    @SerializedName(value = "original_title", alternate = ["original_name"])
    val originalTitle: String? = null,
    val lastPosition: Long = 0L,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val progress: Float? = null,
)

data class TmdbResponse(
    val results: List<Movie> = emptyList(),
)

/** One of TMDB's videos (trailers, teasers), as its videos endpoint names the fields. */
data class Video(
    val key: String = "",
    val name: String = "",
    val site: String = "",
    val type: String = "",
)

data class VideoResponse(
    val results: List<Video> = emptyList(),
)
