/*
 * Holds a grid size as a row count and a column count.
 */
package com.cybevex.nvrblinkmobile.ui.grid

internal data class GridShape(val rows: Int, val columns: Int)
