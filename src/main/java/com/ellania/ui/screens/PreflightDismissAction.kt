/*
 * Wraps onDismiss in a new no-argument lambda that just calls it.
 */
package com.ellania.ui.screens

internal fun PreflightDismissAction(onDismiss: () -> Unit): () -> Unit = { onDismiss() }
