package com.belvetec.ang.fatbee.ui

import androidx.compose.ui.graphics.Color

/** Dark text for emphasised actions. */
val Ink = Color(0xFF1F1B16)

/** Destructive actions such as logging out. */
val Bad = Color(0xFFC62828)
