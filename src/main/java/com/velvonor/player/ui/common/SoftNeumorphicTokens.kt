/*
 * Keeps the player UI's fixed colors in one object so that every screen reads the same values,
 * grouped as gradients that run from start to end, accent colors and icon tints.
 */
package com.velvonor.player.ui.common

import androidx.compose.ui.graphics.Color

object SoftNeumorphicTokens {
    
    /**
     * Each literal is 0xAARRGGBB, so the leading FF makes every color here fully opaque.
     */
    val HeroGradientStart = Color(0xFF347D79)
    val HeroGradientMiddle = Color(0xFF286E68)
    val HeroGradientEnd = Color(0xFF1C5F5B)
    
    val ActiveEmerald = Color(0xFF24B88C)
    val ActiveEmeraldGlow = Color(0xFF247B61)
    
    val ActiveHeart = Color(0xFFFF385C)
    
    // Gradiente del disco (claro)
    val DiscLightGradStart = Color(0xFFFFFFFF)
    val DiscLightGradMid = Color(0xFFF7FBF9)
    val DiscLightGradEnd = Color(0xFFE2EBE8)
    
    // Gradiente del disco (oscuro)
    val DiscDarkGradStart = Color(0xFF28393F)
    val DiscDarkGradMid = Color(0xFF1E2C31)
    val DiscDarkGradEnd = Color(0xFF141F23)
    
    // Iconos
    val IconPetroleumTeal = Color(0xFF193734)
    val IconLuminousMint = Color(0xFFDCEDE7)
}
