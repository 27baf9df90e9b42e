/*
 * Enumerates three home tabs; their declaration order fixes each constant's ordinal.
 */
package com.ellania.viewmodel

enum class HomeTab { MOVIES, TV, SETTINGS }
