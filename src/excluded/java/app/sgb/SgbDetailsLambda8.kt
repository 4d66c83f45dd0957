/*
 * Composable lambda drawing one Icon from W.o_2.a on Icons.Default, marked decorative by its null
 * contentDescription.
 */
package app.sgb

import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SgbDetailsLambda8 {
  public val content: @Composable () -> Unit = {
      Icon(imageVector = W.o_2.a(Icons.Default), contentDescription = null)
  }
}
