/*
 * Compose building blocks for a profile settings page: a read-only text field and an image picker,
 * each drawn as a rounded, clickable box. Neither keeps any state; the caller passes the current
 * value in and decides what a tap does through onClick. The private color constants at the end of
 * the file set the field's stroke, locked, error and hint colors.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R

// Bordered, clickable box with an icon and a single text line; shows the hint
// in a lighter color when there is no text.
@Composable
private fun ReadOnlyField(
  text: String?,
  hint: String,
  icon: Int,
  textSize: TextUnit,
  onClick: () -> Unit,
  locked: Boolean = false,
  error: Boolean = false,
) {
  val shape = RoundedCornerShape(14.dp)
  // Only one border is applied: an error swaps the thin grey stroke for a thick red one, whether
  // or not the field is locked.
  val border =
    if (error) Modifier.border(3.dp, FieldError, shape)
    else Modifier.border(1.dp, FieldStroke, shape)
  // Locking only greys the background; the field still receives clicks.
  val background = if (locked) FieldLocked else Color.White
  // Clip comes before background and clickable, so both the fill and the ripple follow the rounded
  // corners; the border is drawn after the fill, so it stays visible.
  Box(
    modifier =
      Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(background)
        .then(border)
        .clickable(onClick = onClick)
  ) {
    Row(
      modifier = Modifier.padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Image(painter = painterResource(id = icon), contentDescription = null)
      // Only null shows the hint, in the hint color; an empty string is drawn as empty black text.
      Text(
        text =  text ?: hint,
        maxLines = 1,
        style =
          profileStyle(FontWeight.Normal, textSize, if (text == null) HintColor else Color.Black)
            .copy(textAlign = TextAlign.Start),
      )
    }
  }
}

/**
 * Shows the chosen bitmap, or a placeholder icon when the value is null, under a bold label.
 */
@Composable
private fun ImagePicker(label: String, value: ImageBitmap?, onClick: () -> Unit) {
  Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
    Text(
      text = label,
      style = profileStyle(FontWeight.Bold, 17.sp),
      modifier = Modifier.padding(bottom = 6.dp),
    )
    // Height is fixed at 120dp while the width follows the content, so the box sizes to its image.
    Box(
      modifier =
        Modifier.height(120.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(Color.White)
          .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp))
          .clickable(onClick = onClick),
      contentAlignment = Alignment.Center,
    ) {
      if (value != null) {
        Image(
          bitmap = value,
          contentDescription = label,
          contentScale = ContentScale.Fit,
          modifier =
            Modifier.fillMaxSize().padding(top = 10.dp).clip(RoundedCornerShape(12.dp)),
        )
      } else {
        Image(
          painter = painterResource(id = R.drawable.ic_insert_photo),
          contentDescription = null,
        )
      }
    }
  }
}

/**
 * FieldStroke, FieldLocked and FieldError are used only by the read-only field.
 */
private val FieldStroke = Color(0xFFCCCCCC)
private val FieldLocked = Color(0xFFC5C5C5)
private val FieldError = Color(0xFFFF0000)
private val HintColor = Color(0xFF6D6D76)
