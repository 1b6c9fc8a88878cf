/*
 * Holds fixed pieces of composable UI content: icons, text labels and icon-plus-text rows. Each
 * piece is built once as a private lambda value inside LibraryShellSingletons and handed out
 * through a matching public getter. Callers must pass each lambda into a slot whose receiver type
 * matches it: RowScope pieces go to row slots, the ColumnScope piece to a column, the
 * LazyItemScope piece to a lazy list item, and plain pieces to icon or text slots. The vals are
 * never reassigned, so every call to a getter returns the same instance. No lambda reads
 * parameters or state; colors come from ResonanceColors, and type styles come from
 * MaterialTheme.typography at the moment the lambda runs.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors

// Shared, state-free composable contents used by the library shell screens.
object LibraryShellSingletons {
    /**
     * Runs with a ColumnScope receiver but uses no column-specific modifier; the 20dp vertical
     * padding adds 40dp of height in total around BrandMark.
     */
    private val `lambda$1095941838`: @Composable ColumnScope.() -> Unit = {
        BrandMark(Modifier.padding(vertical = 20.dp))
    }

    /**
     * contentDescription is null, so accessibility services skip this back arrow, and any spoken
     * label has to come from the element that hosts it.
     */
    private val `_lambda$_621263242`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    /**
     * The enclosing row lays out the icon, spacer and text left to right; with default arrangement
     * the text starts 30dp (20dp icon + 10dp gap) after the row's content start.
     */
    private val `_lambda$_1679328470`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text("\u641c\u7d22\u4f60\u7684\u97f3\u4e50")
    }

    /**
     * With no tint argument, the icon takes the host's content color, unlike the muted Checklist
     * variants further down.
     */
    private val `lambda$1302343135`: @Composable () -> Unit = {
        Icon(Icons.Default.Checklist, contentDescription = null)
    }

    /**
     * The other Add row and one plain text lambda below use the same label escapes; each copy is
     * separate, so changing the wording means editing all three.
     */
    private val `lambda$1661663214`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("\u65b0\u5efa\u6b4c\u5355")
    }

    /**
     * Both compact labels use labelMedium, but this one is drawn in primary and the next in muted,
     * so side by side they carry different emphasis.
     */
    private val `lambda$17882661`: @Composable RowScope.() -> Unit = {
        Text("\u5168\u9009", color = ResonanceColors.primary, style = MaterialTheme.typography.labelMedium)
    }

    /**
     * The same escape sequence is also the contentDescription of two Close icons below, so the
     * three must be kept in step by hand.
     */
    private val `_lambda$_1325320626`: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u7a7a", color = ResonanceColors.muted, style = MaterialTheme.typography.labelMedium)
    }

    /**
     * The second positional argument is contentDescription, so screen readers announce this Close
     * icon; its size is pinned to 16dp.
     */
    private val `lambda$1893556260`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "\u9000\u51fa\u591a\u9009", modifier = Modifier.size(16.dp), tint = ResonanceColors.muted)
    }

    /**
     * 15dp icon plus a 5dp gap puts the text 20dp in; the two 15dp action rows that follow use a
     * 4dp gap, so their text starts at 19dp.
     */
    private val `_lambda$_1281519959`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(5.dp))
        Text("AI \u667a\u80fd\u8865\u5168", style = MaterialTheme.typography.labelMedium)
    }

    /**
     * Uses the same 15dp icon size and labelMedium style as its neighboring action rows, so these
     * rows render at matching size.
     */
    private val `_lambda$_112784622`: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(4.dp))
        Text("\u52a0\u5165\u6b4c\u5355", style = MaterialTheme.typography.labelMedium)
    }

    /**
     * No tint is set, so this Delete icon follows the enclosing content color rather than the
     * primary tint of the standalone Delete icon near the end.
     */
    private val `lambda$1553089073`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(4.dp))
        Text("\u5220\u9664", style = MaterialTheme.typography.labelMedium)
    }

    /**
     * RowScope version of a label whose text also appears in a plain () -> Unit lambda further
     * down; the receiver type decides which slots accept each one, so the two cannot be swapped.
     */
    private val `_lambda$_350147710`: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u7a7a\u9884\u89c8", color = ResonanceColors.muted)
    }

    /**
     * The four muted icons here all have null descriptions; the Checklist and Add variants differ
     * from the described ones further down only in that accessibility text.
     */
    private val `_lambda$_787527113`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, tint = ResonanceColors.muted)
    }

    private val `lambda$1527765436`: @Composable () -> Unit = {
        Icon(Icons.Default.Checklist, contentDescription = null, tint = ResonanceColors.muted)
    }

    private val `lambda$1662287781`: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, tint = ResonanceColors.muted)
    }

    /**
     * MoreVert at default size in muted; the 19dp dim MoreVert near the end carries a description
     * instead.
     */
    private val `_lambda$_363714890`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = null, tint = ResonanceColors.muted)
    }

    /**
     * Takes no style or color, so the text inherits whatever style the host slot provides; the
     * same holds for the three plain text lambdas that follow.
     */
    private val `_lambda$_1372721966`: @Composable () -> Unit = {
        Text("\u65b0\u5efa\u6b4c\u5355")
    }

    private val `_lambda$_1145135507`: @Composable () -> Unit = {
        Text("\u97f3\u4e50\u4efb\u52a1")
    }

    private val `lambda$312880969`: @Composable () -> Unit = {
        Text("\u6279\u91cf\u9009\u62e9")
    }

    private val `_lambda$_19864028`: @Composable () -> Unit = {
        Text("\u6e05\u7a7a\u9884\u89c8")
    }

    /**
     * The description is passed positionally, so this icon and the Add icon after it are
     * announced, while the null-description Checklist and Add icons above are not.
     */
    private val `lambda$857859553`: @Composable () -> Unit = {
        Icon(Icons.Default.Checklist, "\u591a\u9009", tint = ResonanceColors.muted)
    }

    private val `_lambda$_1580510482`: @Composable () -> Unit = {
        Icon(Icons.Default.Add, "\u65b0\u5efa\u6b4c\u5355", tint = ResonanceColors.muted)
    }

    /**
     * SemiBold weight in primary sets this label apart from the muted labels around it.
     */
    private val `_lambda$_1700866046`: @Composable RowScope.() -> Unit = {
        Text("\u9000\u51fa\u591a\u9009", color = ResonanceColors.primary, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Close icon at 16dp, like the described one earlier, but tinted dim instead of muted.
     */
    private val `_lambda$_1354516772`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "\u6e05\u7a7a", modifier = Modifier.size(16.dp), tint = ResonanceColors.dim)
    }

    /**
     * A check mark in primary with a null contentDescription, so screen readers skip it.
     */
    private val `_lambda$_491767822`: @Composable () -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null, tint = ResonanceColors.primary)
    }

    /**
     * A described back arrow in textPrimary; the earlier back arrow has neither a description nor
     * a tint.
     */
    private val `lambda$569384167`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "\u8fd4\u56de", tint = ResonanceColors.textPrimary)
    }

    /**
     * This label and the next set a color but no typography style, so their size comes from the
     * host; one is muted and the other primary.
     */
    private val `_lambda$_1563061139`: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u547d\u540d", color = ResonanceColors.muted)
    }

    private val `_lambda$_222801706`: @Composable RowScope.() -> Unit = {
        Text("\u5220\u9664\u6b4c\u5355", color = ResonanceColors.primary)
    }

    /**
     * 20dp icon with a 6dp gap puts the text 26dp in; the later pair repeats the same icons and
     * text at Icon's default 24dp, which puts the text 30dp in.
     */
    private val `lambda$2081821304`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u64ad\u653e\u5168\u90e8")
    }

    /**
     * Same layout as the row above with the Shuffle icon; keep both sizes in step if the pair is
     * meant to match.
     */
    private val `_lambda$_573294118`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Shuffle, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u968f\u673a\u64ad\u653e")
    }

    /**
     * No size modifier, so the icon uses Icon's default size; otherwise identical to the 20dp
     * PlayArrow row.
     */
    private val `lambda$872342573`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("\u64ad\u653e\u5168\u90e8")
    }

    private val `_lambda$_1564679413`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Shuffle, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("\u968f\u673a\u64ad\u653e")
    }

    /**
     * Placed as a lazy list item; 28dp of padding above and below adds 56dp of height around the
     * text, and dim with bodyMedium marks it as secondary.
     */
    private val `lambda$1660496622`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u8fd9\u91cc\u8fd8\u6ca1\u6709\u6b4c\u66f2",
            modifier = Modifier.padding(vertical = 28.dp),
            color = ResonanceColors.dim,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * 18dp icon plus 6dp gap puts the text 24dp in, against 28dp (20 + 8) in the other Add row
     * that carries the same label.
     */
    private val `_lambda$_86834327`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u65b0\u5efa\u6b4c\u5355")
    }

    /**
     * Default-size Close icon with the same description as the 16dp dim one; only size and tint
     * differ.
     */
    private val `lambda$1879232753`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "\u6e05\u7a7a", tint = ResonanceColors.muted)
    }

    /**
     * Three bare text labels with no style or color; all formatting comes from the host.
     */
    private val `lambda$1467132238`: @Composable () -> Unit = {
        Text("\u672c\u5730")
    }

    private val `lambda$900987973`: @Composable () -> Unit = {
        Text("\u5728\u7ebf")
    }

    private val `_lambda$_1568343546`: @Composable () -> Unit = {
        Text("\u610f\u56fe\u627e\u6b4c")
    }

    /**
     * The only lambda here that uses labelLarge.
     */
    private val `lambda$10796792`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u97f3\u4e50\u5e93", style = MaterialTheme.typography.labelLarge)
    }

    /**
     * 19dp MoreVert in dim with a description, so unlike the muted MoreVert it is announced.
     */
    private val `lambda$658144832`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "\u66f4\u591a\u64cd\u4f5c", modifier = Modifier.size(19.dp), tint = ResonanceColors.dim)
    }

    private val `_lambda$_509134345`: @Composable () -> Unit = {
        Text("\u4e0b\u4e00\u9996\u64ad\u653e")
    }

    /**
     * Tinted textPrimary, matching the Edit icon below; the Delete text and icon further on both
     * use primary instead.
     */
    private val `_lambda$_1492531974`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null, tint = ResonanceColors.textPrimary)
    }

    private val `_lambda$_595999314`: @Composable () -> Unit = {
        Text("\u7f16\u8f91\u6b4c\u66f2\u4fe1\u606f")
    }

    private val `_lambda$_748315663`: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = null, tint = ResonanceColors.textPrimary)
    }

    private val `_lambda$_477635885`: @Composable () -> Unit = {
        Text("\u52a0\u5165\u6b4c\u5355\u2026")
    }

    /**
     * The same QueueMusic icon with no tint, so it follows the host content color.
     */
    private val `_lambda$_1136977706`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null)
    }

    /**
     * The text is explicitly primary, and the Delete icon that follows uses the same color, so
     * label and icon stay matched.
     */
    private val `_lambda$_1183391057`: @Composable () -> Unit = {
        Text("\u5220\u9664\u672c\u5730\u97f3\u9891\u6587\u4ef6", color = ResonanceColors.primary)
    }

    private val `_lambda$_1335707406`: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null, tint = ResonanceColors.primary)
    }

    /**
     * The Repeat icon is announced through its description and tinted muted.
     */
    private val `_lambda$_582056880`: @Composable () -> Unit = {
        Icon(Icons.Default.Repeat, "\u5faa\u73af\u64ad\u653e", tint = ResonanceColors.muted)
    }

    /**
     * A described QueueMusic with no tint; every other QueueMusic icon in this object has a null
     * description.
     */
    private val `lambda$12656681`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.QueueMusic, "\u6253\u5f00\u64ad\u653e\u8be6\u60c5\u4e0e\u961f\u5217")
    }

    /**
     * Each getter returns the stored field itself, so repeated calls hand back one instance; the
     * getters are public and the fields private, so these functions are the only way to reach the
     * lambdas from outside the object.
     */
    fun `getLambda$_112784622$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_112784622`
    }

    fun `getLambda$_1136977706$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_1136977706`
    }

    fun `getLambda$_1145135507$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_1145135507`
    }

    fun `getLambda$_1183391057$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_1183391057`
    }

    fun `getLambda$_1281519959$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_1281519959`
    }

    fun `getLambda$_1325320626$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_1325320626`
    }

    fun `getLambda$_1335707406$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_1335707406`
    }

    fun `getLambda$_1354516772$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_1354516772`
    }

    fun `getLambda$_1372721966$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_1372721966`
    }

    fun `getLambda$_1492531974$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_1492531974`
    }

    fun `getLambda$_1563061139$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_1563061139`
    }

    fun `getLambda$_1564679413$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_1564679413`
    }

    fun `getLambda$_1568343546$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_1568343546`
    }

    fun `getLambda$_1580510482$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_1580510482`
    }

    fun `getLambda$_1679328470$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_1679328470`
    }

    fun `getLambda$_1700866046$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_1700866046`
    }

    /**
     * Returns the plain () -> Unit form of a label that also exists as a RowScope lambda; pick the
     * getter whose type fits the target slot.
     */
    fun `getLambda$_19864028$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_19864028`
    }

    fun `getLambda$_222801706$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_222801706`
    }

    fun `getLambda$_350147710$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_350147710`
    }

    fun `getLambda$_363714890$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_363714890`
    }

    fun `getLambda$_477635885$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_477635885`
    }

    fun `getLambda$_491767822$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_491767822`
    }

    fun `getLambda$_509134345$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_509134345`
    }

    fun `getLambda$_573294118$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_573294118`
    }

    fun `getLambda$_582056880$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_582056880`
    }

    fun `getLambda$_595999314$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_595999314`
    }

    fun `getLambda$_621263242$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_621263242`
    }

    fun `getLambda$_748315663$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_748315663`
    }

    fun `getLambda$_787527113$composeAppRelease`(): @Composable () -> Unit {
        return `_lambda$_787527113`
    }

    fun `getLambda$_86834327$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `_lambda$_86834327`
    }

    fun `getLambda$10796792$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `lambda$10796792`
    }

    /**
     * The only getter whose lambda needs a ColumnScope receiver.
     */
    fun `getLambda$1095941838$composeAppRelease`(): @Composable ColumnScope.() -> Unit {
        return `lambda$1095941838`
    }

    fun `getLambda$12656681$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$12656681`
    }

    fun `getLambda$1302343135$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$1302343135`
    }

    fun `getLambda$1467132238$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$1467132238`
    }

    fun `getLambda$1527765436$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$1527765436`
    }

    fun `getLambda$1553089073$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `lambda$1553089073`
    }

    /**
     * The only getter typed with LazyItemScope; call it where a lazy list item or items block
     * provides that receiver.
     */
    fun `getLambda$1660496622$composeAppRelease`(): @Composable LazyItemScope.() -> Unit {
        return `lambda$1660496622`
    }

    fun `getLambda$1661663214$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `lambda$1661663214`
    }

    fun `getLambda$1662287781$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$1662287781`
    }

    fun `getLambda$17882661$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `lambda$17882661`
    }

    fun `getLambda$1879232753$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$1879232753`
    }

    fun `getLambda$1893556260$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$1893556260`
    }

    fun `getLambda$2081821304$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `lambda$2081821304`
    }

    fun `getLambda$312880969$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$312880969`
    }

    fun `getLambda$569384167$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$569384167`
    }

    fun `getLambda$658144832$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$658144832`
    }

    fun `getLambda$857859553$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$857859553`
    }

    fun `getLambda$872342573$composeAppRelease`(): @Composable RowScope.() -> Unit {
        return `lambda$872342573`
    }

    /**
     * Like every getter here, it does nothing beyond returning the field; the lambda body runs
     * only when a composable invokes it.
     */
    fun `getLambda$900987973$composeAppRelease`(): @Composable () -> Unit {
        return `lambda$900987973`
    }
}
