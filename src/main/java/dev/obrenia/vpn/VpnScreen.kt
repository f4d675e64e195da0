/*
 * Builds the whole VPN screen in code and installs it as the activity's content when an instance
 * is constructed. The constructor assembles a scrolling body above an action panel that is pinned
 * below it. The body holds a title row, a status hero, a check summary, the transport radio row,
 * and the app and key rows. Buttons and rows are public so the caller can attach click handlers.
 * The caller then pushes state in through selectMode, bindApp, bindKey, bindCheck and render.
 * These restyle existing views, and selectMode also wires the mode callback. Sizes are written in
 * dp and converted by dp(), and shapes come from rounded() and ripple().
 */
package dev.obrenia.vpn

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import kotlin.math.roundToInt

/**
 * Creating an instance calls setContentView, so a second instance on the same activity replaces
 * the first one's root.
 */
class VpnScreen(private val activity: Activity) {

    /**
     * Pixels per dp, used by dp() for every size and margin below.
     */
    private val density = activity.resources.displayMetrics.density

    private val ink = color(R.color.ink)
    private val muted = color(R.color.muted)
    private val surface = color(R.color.surface)
    private val line = color(R.color.line)
    private val accent = color(R.color.accent)
    private val selected = color(R.color.selected)

    private val root = column()
    private val body = column()

    private val status = text("", 26f, color(R.color.hero_ink), bold = true)
    private val description = text("", 14f, color(R.color.hero_muted))
    private val statusDot = View(activity)
    private val mascot = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private val modes = RadioGroup(activity).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    /**
     * Each transport gets one radio button with a generated id, so RadioGroup.check and the change
     * listener can map between transport and id.
     */
    private val modeButtons = VpnTransport.entries.associateWith {
        RadioButton(activity).apply {
            id = View.generateViewId()
            text = it.label
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setButtonDrawable(null)
            gravity = Gravity.CENTER
            minHeight = dp(54)
        }
    }

    private val app = ControlRow("Приложения", R.drawable.ic_apps)
    private val key = ControlRow("Ключ", R.drawable.ic_key)
    private val checkDate = text("", 12f, muted)
    private val checkStatus = text("", 13f, ink, bold = true)
    /**
     * The 10dp inset shrinks the drawn circle inside the 44dp touch box that init gives this
     * button, so the tap target stays larger than the visible shape.
     */
    val checkDetails = button("?", 14f).apply {
        contentDescription = "Результаты по сайтам"
        setTextColor(muted)
        background = InsetDrawable(
            ripple(surface, 22, line),
            dp(10),
        )
        setPadding(0, 0, 0, 0)
    }
    val checkVpn = button("Проверить VPN", 13f).apply {
        background = ripple(surface, 24, line)
        setTextColor(ink)
    }

    val action: Button = button("", 16f)
    val details = button("Детали", 14f)
    val recoverAccess = button("Открыть «Мои ключи»", 14f)
    /**
     * The row views are exposed so the caller can attach click handlers, because ControlRow
     * installs none itself.
     */
    val appPicker: View get() = app.view
    val keyEditor: View get() = key.view

    init {
        root.setBackgroundColor(color(R.color.screen))
        body.setPadding(dp(20), dp(18), dp(20), dp(22))
        val scroll = ScrollView(activity).apply {
            clipToPadding = false
            isVerticalScrollBarEnabled = false
            addView(body)
        }
        // Height 0 with weight 1 gives the scroll all height left after the action panel, so the
        // action button stays on screen while the body scrolls.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))

        val top = row()
        top.addView(
            text(activity.getString(R.string.app_name), 34f, ink, bold = true).apply {
                letterSpacing = -0.035f
                isAccessibilityHeading = true
            },
            LinearLayout.LayoutParams(0, WRAP, 1f),
        )
        details.setTextColor(ink)
        details.background = ripple(surface, 32, line)
        top.addView(details, LinearLayout.LayoutParams(WRAP, WRAP))
        add(body, top)

        val hero = row().apply {
            background = rounded(color(R.color.hero), 26)
            minimumHeight = dp(146)
            isBaselineAligned = false
            setPadding(dp(20), dp(20), dp(14), dp(20))
        }
        // The polite live region makes accessibility services announce the new status text when
        // render changes it.
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        status.isAccessibilityHeading = true
        hero.addView(statusColumn(), LinearLayout.LayoutParams(0, WRAP, 1f))
        hero.addView(mascot, LinearLayout.LayoutParams(dp(92), dp(72)).apply {
            marginStart = dp(5)
        })
        add(body, hero, top = 22)

        val checkRow = column()
        val checkHeader = row()
        checkHeader.addView(checkDate)
        checkHeader.addView(checkDetails, LinearLayout.LayoutParams(dp(44), dp(44)))
        checkRow.addView(checkHeader)
        checkStatus.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        checkRow.addView(checkStatus)
        val checkControls = row().apply {
            addView(checkRow, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(checkVpn, LinearLayout.LayoutParams(WRAP, WRAP))
        }
        add(body, checkControls, top = 6)
        recoverAccess.visibility = View.GONE
        add(body, recoverAccess, top = 8)

        add(body, protocolHeader(), top = 12)
        // All buttons get equal weight, and only the second and later ones get an 8dp gap before
        // them.
        VpnTransport.entries.forEachIndexed { index, transport ->
            modes.addView(
                modeButtons.getValue(transport),
                RadioGroup.LayoutParams(0, WRAP, 1f).apply {
                    if (index > 0) marginStart = dp(8)
                },
            )
        }
        add(body, modes, top = 2)

        add(body, app.view, top = 22)
        add(body, key.view, top = 8)

        val actionPanel = column().apply {
            setPadding(dp(20), dp(8), dp(20), dp(12))
        }
        action.minimumHeight = dp(58)
        add(actionPanel, action)
        add(root, actionPanel)

        // On API 30 and later the window draws edge to edge, so root pads itself by the system bar
        // and cutout insets. The insets are returned unconsumed. Older versions keep the default
        // fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                )
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        activity.setContentView(root)
    }

    private fun protocolHeader(): LinearLayout {
        val header = row()
        header.addView(
            text(activity.getString(R.string.protocol_label), 15f, ink, bold = true).apply {
                isAccessibilityHeading = true
            },
        )
        header.addView(
            button("?", 14f).apply {
                setTextColor(muted)
                background = InsetDrawable(ripple(surface, 24, line), dp(11))
                setPadding(0, 0, 0, 0)
                contentDescription = activity.getString(R.string.protocol_help_accessibility)
                setOnClickListener {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.protocol_help_title)
                        .setMessage(R.string.protocol_help_text)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            },
            LinearLayout.LayoutParams(dp(48), dp(48)),
        )
        return header
    }

    /**
     * Switches the status column between two layouts on every measure pass, depending on how much
     * width its parent offers.
     */
    @SuppressLint("ViewConstructor")
    private inner class StatusColumn : LinearLayout(activity) {
        private val dotTop = dp(12)
        /**
         * The 28dp allowance is the dot height, its 12dp top margin and the 6dp gap, and it is
         * kept beside the text when measuring.
         */
        private val edge = dp(10) + dotTop + dp(6)

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val mode = MeasureSpec.getMode(widthMeasureSpec)
            val offered = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
            // The pinned layout is used only when the width is bounded and the usable width
            // exceeds twice the allowance (56dp). Otherwise the column wraps its content and
            // centres vertically.
            if (mode != MeasureSpec.UNSPECIFIED && offered > edge * 2) {
                updateLayoutParams<LinearLayout.LayoutParams> {
                    width = MATCH
                    weight = 1f
                }
                status.maxLines = 2
                description.maxLines = 2
                // Text is measured at the offered width minus the allowance. For example, at
                // density 2 with 400px offered, the text is laid out at 344px.
                val childWidth = (offered - edge).coerceAtLeast(1)
                val statusHeight = textHeight(status, status.text.toString(), childWidth)
                val descriptionHeight = textHeight(
                    description,
                    description.text.toString(),
                    childWidth,
                )
                // Pin the status pair to the top line when the width is bounded.
                val pairHeight = dp(10) + dotTop + dp(6) +
                    statusHeight + dp(6) + descriptionHeight
                // Continuing at density 2, the allowance is 20+24+12=56px. With status 70px and
                // description 40px, pairHeight is 56+70+12+40=178px, which is used as both the
                // height and the minimum height.
                updateLayoutParams<LinearLayout.LayoutParams> {
                    minimumHeight = pairHeight
                    height = pairHeight
                    gravity = Gravity.TOP
                }
                (statusDot.layoutParams as MarginLayoutParams).topMargin = dotTop
                (status.layoutParams as MarginLayoutParams).topMargin = 0
                (description.layoutParams as MarginLayoutParams).topMargin = dp(6)
            } else {
                // In the fallback the column returns to wrap content with no weight and unlimited
                // lines. The margins are restored to the ones statusColumn sets at creation.
                updateLayoutParams<LinearLayout.LayoutParams> {
                    width = WRAP
                    height = WRAP
                    weight = 0f
                    minimumHeight = 0
                    gravity = Gravity.CENTER_VERTICAL
                }
                status.maxLines = Int.MAX_VALUE
                description.maxLines = Int.MAX_VALUE
                (statusDot.layoutParams as MarginLayoutParams).topMargin = 0
                (status.layoutParams as MarginLayoutParams).topMargin = dp(12)
                (description.layoutParams as MarginLayoutParams).topMargin = dp(6)
            }
            // Runs after the layout params, margins and maxLines are updated, so the children are
            // measured with the chosen variant.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * The margin casts in onMeasure depend on these three children already having LinearLayout
     * params, which they get here before the first measure.
     */
    private fun statusColumn(): LinearLayout = StatusColumn().apply {
        orientation = LinearLayout.VERTICAL
        addView(statusDot, LinearLayout.LayoutParams(dp(10), dp(10)))
        add(this, status, top = 12)
        add(this, description, top = 6)
    }

    /**
     * Lays out the text off screen with the view's own paint, padding, spacing, break and
     * hyphenation settings, so the returned pixel height matches what the TextView would need at
     * that width.
     */
    private fun textHeight(view: TextView, value: String, width: Int): Int =
        StaticLayout.Builder.obtain(
            value,
            0,
            value.length,
            view.paint,
            width,
        )
            .setIncludePad(view.includeFontPadding)
            .setUseLineSpacingFromFallbacks(view.isFallbackLineSpacing)
            .setLineSpacing(view.lineSpacingExtra, view.lineSpacingMultiplier)
            .setBreakStrategy(view.breakStrategy)
            .setHyphenationFrequency(view.hyphenationFrequency)
            .build()
            .height

    /**
     * The listener is removed before check() so the programmatic selection does not call
     * onSelected. The new listener replaces any callback from an earlier call.
     */
    fun selectMode(mode: VpnTransport, onSelected: (VpnTransport) -> Unit) {
        modes.setOnCheckedChangeListener(null)
        modes.check(modeButtons.getValue(mode).id)
        styleModes()
        // Maps the checked id back to its transport. An id matching no button, such as -1 after
        // clearChecked, gets no restyle and no callback.
        modes.setOnCheckedChangeListener { _, checkedId ->
            modeButtons.entries.firstOrNull { it.value.id == checkedId }?.let { (transport, _) ->
                styleModes()
                onSelected(transport)
            }
        }
    }

    fun bindApp(summary: String, icon: Drawable?) = app.bind(summary, icon)

    /**
     * The date line shows the formatted date, a first-check text while running, or a no-checks
     * text. Its content description prefixes the date when one exists.
     */
    fun bindCheck(check: VpnCheck, connected: Boolean) {
        val checked = check.formattedDate()
        checkDate.text = checked
            ?: if (check.running) "Первая проверка" else "Проверок ещё не было"
        checkDate.contentDescription = checked?.let { "Последняя проверка $it" }
            ?: checkDate.text
        // With no date and no check running, both the details button and the status line are
        // hidden.
        checkDetails.visibility = if (checked == null && !check.running) {
            View.GONE
        } else {
            View.VISIBLE
        }
        checkStatus.visibility = checkDetails.visibility
        // The cases are tried in order. A running check wins over results, and a missing date
        // gives empty text. If 3 of 5 answered without allFast, the line reads "▲ 3 из 5
        // ответили".
        checkStatus.text = when {
            check.running -> "◌ Проверяем…"
            checked == null -> ""
            check.allFast -> "✓ 5 из 5 ответили"
            check.answered == 0 -> "× 0 из 5 ответили"
            else -> "▲ ${check.answered} из 5 ответили"
        }
        // The error colour also applies to the no-date case, but that case is hidden or replaced
        // by the running text.
        checkStatus.setTextColor(
            when {
                check.running -> muted
                check.allFast -> color(R.color.check_ok)
                check.answered > 0 -> color(R.color.check_slow)
                else -> color(R.color.check_error)
            },
        )
        // A new check can be started only while connected and while no check is running.
        checkVpn.isEnabled = connected && !check.running
    }
    fun bindKey(summary: String) = key.bind(summary)

    /**
     * Everything shown on the screen is derived from the phase and the waiting flag, so calling
     * render again with the same inputs gives the same result.
     */
    fun render(phase: VpnPhase, waitingForService: Boolean) {
        val locallyDisconnecting = phase == VpnPhase.DISCONNECTING
        // While busy, the app and key rows and the transport buttons are locked. The action button
        // stays usable during SWITCHING but not during DISCONNECTING or waiting.
        val busy = waitingForService || locallyDisconnecting || phase == VpnPhase.SWITCHING
        status.text = phase.title
        description.text = phase.description
        // Uses one dot fill for CONNECTED, one for OFF, and a third for every other phase.
        statusDot.background = rounded(
            when (phase) {
                VpnPhase.CONNECTED -> 0xffadefc8.toInt()
                VpnPhase.OFF -> 0xffa9bcb0.toInt()
                else -> 0xffffd396.toInt()
            },
            8,
        )
        mascot.setImageResource(
            if (phase == VpnPhase.CONNECTED || phase == VpnPhase.DORMANT) {
                R.drawable.mascot_connected
            } else {
                R.drawable.mascot_idle
            },
        )
        recoverAccess.visibility = when (phase) {
            VpnPhase.DEVICE_LIMIT,
            VpnPhase.DEVICE_REVOKED,
            VpnPhase.INVALID_SUBSCRIPTION,
            -> View.VISIBLE
            else -> View.GONE
        }

        app.setEditable(!busy)
        key.setEditable(!busy)
        modeButtons.values.forEach {
            it.isEnabled = !busy
            // While locked, the checked transport keeps full opacity and the others dim to 0.65,
            // so the current choice stays readable.
            if (!busy || it.isChecked) it.alpha = 1f else it.alpha = 0.65f
        }

        action.isEnabled = !locallyDisconnecting && !waitingForService
        // The labels are tried in order. Waiting for the service takes precedence over
        // disconnecting, which takes precedence over the active or idle label.
        action.text = when {
            waitingForService -> "Подключаем…"
            locallyDisconnecting -> "Отключаем…"
            phase.active -> "Отключить"
            else -> "Подключить"
        }
        action.setTextColor(if (phase.active) ink else color(R.color.on_action))
        action.background = if (phase.active) {
            ripple(surface, 34, line)
        } else {
            ripple(color(R.color.action), 34)
        }
        action.alpha = if (action.isEnabled) 1f else 0.65f
    }

    /**
     * Reads isChecked from each button, so it must run after the group's check state is updated,
     * as selectMode does.
     */
    private fun styleModes() {
        modeButtons.values.forEach { button ->
            val checked = button.isChecked
            button.setTextColor(if (checked) ink else muted)
            button.background = ripple(
                fill = if (checked) selected else surface,
                radius = 18,
                stroke = if (checked) accent else line,
            )
        }
    }

    /**
     * minWidth 0 keeps short labels such as "?" from being widened. Removing the state list
     * animator drops the default press elevation animation. The 48dp minimum height keeps a usable
     * touch height.
     */
    private fun button(label: String, size: Float): Button = Button(activity).apply {
        text = label
        textSize = size
        typeface = Typeface.DEFAULT_BOLD
        isAllCaps = false
        minWidth = 0
        minHeight = dp(48)
        setPadding(dp(14), dp(8), dp(14), dp(8))
        stateListAnimator = null
    }

    private fun text(label: String, size: Float, tint: Int, bold: Boolean = false): TextView =
        TextView(activity).apply {
            text = label
            textSize = size
            setTextColor(tint)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * The top margin is given in dp and converted here. Each child fills the parent's width and
     * wraps its height.
     */
    private fun add(parent: LinearLayout, view: View, top: Int = 0) {
        parent.addView(
            view,
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(top) },
        )
    }

    private fun column(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }

    private fun row(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * A 1dp border is added only when a stroke colour is passed.
     */
    private fun rounded(fill: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat()
        setColor(fill)
        stroke?.let { setStroke(dp(1), it) }
    }

    /**
     * The ripple colour keeps the accent's RGB and replaces its alpha with 0x26. The opaque mask
     * uses the same radius, so the ripple is clipped to the rounded corners.
     */
    private fun ripple(
        fill: Int,
        radius: Int,
        stroke: Int? = null,
    ): RippleDrawable = RippleDrawable(
        ColorStateList.valueOf(accent and 0x00ffffff or 0x26000000),
        rounded(fill, radius, stroke),
        rounded(0xffffffff.toInt(), radius),
    )

    private fun color(id: Int): Int = activity.getColor(id)

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(10) is 27.5 and becomes 28.
     */
    private fun dp(value: Int): Int = (value * density).roundToInt()

    /**
     * A focusable row with an icon, a bold label, a summary and a chevron, bound by bind and
     * locked by setEditable.
     */
    private inner class ControlRow(private val label: String, private val defaultIcon: Int) {
        val view = row().apply {
            background = ripple(surface, 18, line)
            minimumHeight = dp(68)
            setPadding(dp(12), dp(9), dp(12), dp(9))
            isFocusable = true
        }

        private val image = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        private val summary = text("", 14f, muted)
        private val chevron = ImageView(activity).apply {
            setImageResource(R.drawable.ic_chevron)
            imageTintList = ColorStateList.valueOf(muted)
        }

        init {
            view.addView(image, LinearLayout.LayoutParams(dp(38), dp(38)))
            column().also { texts ->
                texts.addView(text(label, 16f, ink, bold = true))
                add(texts, summary, top = 2)
                view.addView(
                    texts,
                    LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = dp(12) },
                )
            }
            view.addView(chevron, LinearLayout.LayoutParams(dp(24), dp(24)))
            // Hides the children from accessibility so the row is announced only through the
            // contentDescription that bind sets.
            repeat(view.childCount) {
                view.getChildAt(it).importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
        }

        // A supplied icon is shown untinted and unpadded. Without one, the default icon is tinted
        // and padded 9dp on each side inside the 38dp box, leaving a 20dp glyph on a rounded
        // plate.
        fun bind(value: String, icon: Drawable? = null) {
            if (icon != null) {
                image.background = null
                image.setPadding(0, 0, 0, 0)
                image.imageTintList = null
                image.setImageDrawable(icon)
            } else {
                image.background = rounded(selected, 12)
                image.setPadding(dp(9), dp(9), dp(9), dp(9))
                image.setImageResource(defaultIcon)
                image.imageTintList = ColorStateList.valueOf(accent)
            }
            summary.text = value
            view.contentDescription = "$label, $value"
        }

        // INVISIBLE keeps the chevron's 24dp slot, so the texts do not shift when editing is
        // locked.
        fun setEditable(editable: Boolean) {
            view.isEnabled = editable
            view.alpha = if (editable) 1f else 0.78f
            chevron.visibility = if (editable) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Shorthands for the layout size constants used throughout the screen.
     */
    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
