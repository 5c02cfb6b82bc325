/*
 * One flake of a SnowField: its position and speed in pixels (per 60 fps frame), its radius in
 * pixels and its opacity from 0 to 1.
 */
package com.lorrerio.attivitapp_tablet.ui.compose

class Snowflake {
    var x = 0f
    var y = 0f
    var radius = 0
    var speedX = 0f
    var speedY = 0f
    var alpha = 1f
}
