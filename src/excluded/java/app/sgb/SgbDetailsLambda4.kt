/*
 * Composable lambda drawing one Icon from U.a_2.a on Icons.AutoMirrored.Default; the null
 * contentDescription marks it decorative for accessibility.
 */
package app.sgb

import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SgbDetailsLambda4 {
  public val content: @Composable () -> Unit = {
      Icon(imageVector = U.a_2.a(Icons.AutoMirrored.Default), contentDescription = null)
  }
}
