/*
 * Builds a Swing panel that mirrors one relay model: the connection state, the code a guide types,
 * the relay mode and address, and one action button. Control flows two ways. User actions call
 * model methods such as switchMode, connect, disconnect and the remoteUrl setter. Model changes
 * reach the registered listener, which posts refresh to the event dispatch thread. refresh reads a
 * single snapshot and rewrites every control from it, so no control keeps state of its own apart
 * from the address editor and its error. The panel registers its listener at construction, and
 * dispose must be called to remove it.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Shows whether Cameo reaches the relay, the code to type in the guide, and
 * the relay choice: *Auto*, *Online*, *This computer*. The relay's address
 * sits behind an edit button.
 */
internal class BridgePanel(private val model: BridgeModel) : JPanel() {

    // --- controls -----------------------------------------------------------

    private val dot = Dot()
    /**
     * Text and colour come only from refresh, which maps each connection status to a dot colour
     * and a short phrase.
     */
    private val status = label(15f, Font.BOLD, INK)
    /**
     * Monospaced so the spaced-out characters line up; refresh turns a code such as "AB12CD" into
     * "A B 1 2 C D".
     */
    private val code = label(38f, Font.BOLD, INK, mono = true)
    /**
     * Reads a fresh snapshot at click time rather than the text shown, so the copied code has no
     * spaces; copy ignores a null code.
     */
    private val copyCode = IconButton(CopyIcon) { copy(model.snapshot().code, it) }
    private val hint = label(12f, Font.PLAIN, MUTED)

    /**
     * The segment index is looked up in MODES, so the label order here must match MODES: 0 Auto, 1
     * Online, 2 This computer.
     */
    private val modeSwitch = Segmented(listOf("Auto", "Online", "This computer")) {
        model.switchMode(MODES[it])
    }

    /**
     * Shows the local address, the saved online address, or a red prompt when no online address is
     * set.
     */
    private val relayValue = label(12f, Font.PLAIN, INK)
    private val editUrl = IconButton(PencilIcon) { startEditing() }
    /**
     * Always copies the fixed local address; refresh shows this button only in local mode.
     */
    private val copyUrl = IconButton(CopyIcon) { copy(LOCAL_URL, it) }
    private val urlField = JTextField(28)
    /**
     * Switches relayRow between the VIEW card (value and buttons) and the EDIT card (text field,
     * Cancel, Save).
     */
    private val relayCards = CardLayout()
    private val relayRow = JPanel(relayCards)
    /**
     * Validation message from saveUrl; it outranks every problem reported by the snapshot and is
     * cleared whenever the editor closes.
     */
    private var editError: String? = null
    private val problem = label(12f, Font.PLAIN, RED)

    private val viewers = label(12f, Font.PLAIN, MUTED)
    private val transport = label(11f, Font.PLAIN, MUTED)

    private val networkCheck = button("Network check").apply {
        toolTipText = "Which ways to the relay this computer lets through (WebSocket, HTTP, proxies)"
        addActionListener { this@BridgePanel.model.openNetworkCheck() }
    }

    /**
     * One listener is added in init; refresh only swaps onAction and the label, so the button
     * never gathers extra listeners.
     */
    private val action = button("Connect")
    private var onAction: () -> Unit = {}

    // --- bridge row: phone guidance through a browser on the Internet ---------
    //
    // Shown only while the relay runs inside this Cameo and a code is up.
    private val bridgeButton = button("Open the browser bridge", primary = true).apply {
        toolTipText = "Opens the bridge page in the browser, with this code filled in: " +
            "the phone then follows Cameo through it"
        addActionListener { this@BridgePanel.model.openBrowserBridge() }
    }
    /**
     * Hidden or shown by refresh; its visibility change triggers a repack of the window.
     */
    private val bridgeRow = JPanel(BorderLayout(10, 0)).apply {
        isOpaque = false
        add(label(12f, Font.PLAIN, MUTED).apply {
            text = "<html>Guide on a phone? When Cameo cannot reach the Internet but the " +
                "browser can (school PCs), the browser carries it online.</html>"
        }, BorderLayout.CENTER)
        add(bridgeButton, BorderLayout.EAST)
    }

    /**
     * refresh touches Swing components, so it is posted to the event dispatch thread whatever
     * thread the model calls the listener on.
     */
    private val listener = RelayBridge.Listener { SwingUtilities.invokeLater(::refresh) }

    init {
        background = Color.WHITE
        border = BorderFactory.createEmptyBorder(20, 24, 18, 24)
        layout = BoxLayout(this, BoxLayout.Y_AXIS)

        copyCode.toolTipText = "Copy the code"
        editUrl.toolTipText = "Change the address of the online relay"
        copyUrl.toolTipText = "Copy the address, for the guide's relay field"
        modeSwitch.setTips(
            "Online, and inside this Cameo if the online relay cannot be reached. " +
                "The simple choice.",
            "The guide can be on any computer. Needs Internet.",
            "No Internet needed: the relay runs inside this Cameo. The guide must be open on this computer.",
        )

        // Runs whatever command the latest refresh stored, e.g. model::disconnect while connected.
        action.addActionListener { onAction() }
        val footer = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(viewers, BorderLayout.CENTER)
            add(row(FlowLayout.RIGHT, 8, networkCheck, action), BorderLayout.EAST)
        }

        // --- header: status, the code, the relay, the action -------------
        val header = row(FlowLayout.LEFT, 8, dot, status)

        val codeCard = JPanel(BorderLayout(0, 4)).apply {
            background = CARD
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(CARD_LINE, 1, true),
                BorderFactory.createEmptyBorder(12, 20, 12, 12),
            )
            add(row(FlowLayout.LEFT, 18, code, copyCode), BorderLayout.CENTER)
            add(hint, BorderLayout.SOUTH)
        }

        // The relay row swaps between its value and an edit field in place.
        val relayTitle = row(FlowLayout.LEFT, 10, label(12f, Font.BOLD, INK).apply { text = "Relay" }, modeSwitch)
        relayRow.isOpaque = false

        val viewValue = JPanel(BorderLayout(6, 0)).apply {
            isOpaque = false
            add(relayValue, BorderLayout.CENTER)
            add(row(FlowLayout.RIGHT, 0, editUrl, copyUrl), BorderLayout.EAST)
        }
        relayRow.add(viewValue, VIEW)

        val editRow = JPanel(BorderLayout(6, 0)).apply {
            isOpaque = false
            add(urlField, BorderLayout.CENTER)
            add(
                row(
                    FlowLayout.RIGHT, 6,
                    button("Cancel").apply { addActionListener { stopEditing() } },
                    button("Save", primary = true).apply { addActionListener { saveUrl() } },
                ),
                BorderLayout.EAST,
            )
        }
        relayRow.add(editRow, EDIT)

        // Enter in the field saves; Escape, bound below only while the field has focus, cancels
        // like the Cancel button.
        urlField.addActionListener { saveUrl() } // Enter
        urlField.getInputMap(JComponent.WHEN_FOCUSED)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-edit")
        urlField.actionMap.put("cancel-edit", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = stopEditing()
        })

        (listOf(
            header to 12,
            codeCard to 18,
            relayTitle to 6,
            relayRow to 2,
            transport to 4,
            problem to 12,
            bridgeRow to 14,
            footer to 0,
        )).forEach { (part, gap) ->
            part.alignmentX = LEFT_ALIGNMENT
            // Parts are stacked top to bottom in this order; every part gets the same left
            // alignment, since BoxLayout otherwise offsets components whose alignments differ, and
            // the footer's gap of 0 adds no trailing strut.
            add(part)
            if (gap > 0) add(Box.createVerticalStrut(gap))
        }

        // Fills the controls before the listener is added, so the panel shows the current state
        // even if the model reports nothing yet.
        refresh()
        model.addListener(listener)
    }

    /** Stops listening to the model. */
    fun dispose() {
        // Without this the model keeps a reference to the panel and keeps posting refreshes after
        // the panel is gone.
        model.removeListener(listener)
    }

    // --- rendering ----------------------------------------------------------

    private fun refresh() {
        // One snapshot per refresh, so every control reflects the same moment even if the model
        // changes meanwhile.
        val s = model.snapshot()
        val local = s.usingLocal
        val connected = s.status == RelayConnection.Status.CONNECTED

        // Written as an expression, so it must cover every status; a new status will not compile
        // until it gets a colour and text here.
        val (color, text) = when (s.status) {
            RelayConnection.Status.CONNECTED -> GREEN to "Connected"
            RelayConnection.Status.CONNECTING -> ORANGE to "Connecting..."
            RelayConnection.Status.WAITING_TO_RETRY -> ORANGE to "Cannot reach the relay"
            RelayConnection.Status.REPLACED -> RED to "Another Cameo took this code"
            RelayConnection.Status.DISABLED -> GREY to "Not connected"
        }
        dot.color = color
        dot.repaint()
        status.text = text

        // With no code, a placeholder of six dashes is shown in a lighter colour and the copy
        // button is disabled.
        code.text = s.code?.toCharArray()?.joinToString(" ") ?: "- - - - - -"
        code.foreground = if (s.code != null) INK else PLACEHOLDER
        copyCode.isEnabled = s.code != null

        // While retrying, the advice depends on the mode: local shows only the detail; Auto warns
        // of the automatic switch; Online suggests choosing This computer. A missing detail reads
        // "Retrying".
        hint.text = when (s.status) {
            RelayConnection.Status.CONNECTED ->
                if (s.code != null) "In the guide, click Cameo and type this code." else "Waiting for the code..."
            RelayConnection.Status.CONNECTING -> "Connecting to the relay..."
            RelayConnection.Status.WAITING_TO_RETRY ->
                if (local) "${s.detail ?: "Retrying"}."
                else if (s.mode == RelayMode.AUTO)
                    "${s.detail ?: "Retrying"}. Switching to this computer if it keeps failing."
                else "${s.detail ?: "Retrying"}. No Internet? Choose This computer."
            RelayConnection.Status.REPLACED -> "Click Connect to take the code back."
            RelayConnection.Status.DISABLED -> s.detail ?: "Click Connect."
        }

        // select only repaints and never calls onPick, so reflecting the model here does not send
        // a mode switch back; an unknown mode gives index -1, coerced to 0 (Auto).
        modeSwitch.select(MODES.indexOf(s.mode).coerceAtLeast(0))

        relayValue.text = when {
            local -> "Inside this Cameo:  $LOCAL_URL"
            else -> s.relayUrl ?: "No address yet: click the pencil"
        }
        // Red only when online and no address is saved, matching the prompt text above.
        relayValue.foreground = if (!local && s.relayUrl == null) RED else INK
        // Editing the address is for the online relay, copying it for the local one.
        editUrl.isVisible = !local
        copyUrl.isVisible = local
        // Whatever was being typed does not outlive the mode it was for.
        if (local) closeEditor()

        // The browser bridge is shown only for the local relay with a code;
        // the window is repacked when it appears or goes.
        val showBridge = local && connected && s.code != null
        // Packing only on a change keeps the window from being resized on every refresh.
        if (bridgeRow.isVisible != showBridge) {
            bridgeRow.isVisible = showBridge
            SwingUtilities.getWindowAncestor(this)?.pack()
        }

        // A single space rather than empty text keeps the label's line height, so the layout does
        // not jump between modes. Example: "Link: X (Y)" when a reason exists, "Link: X"
        // otherwise.
        transport.text = if (local) " " else
            "Link: ${s.transport}${s.transportWhy?.let { " ($it)" } ?: ""}"

        // Priority: the editor error first, then the snapshot's local problem, then the
        // plain-connection notice; with none of them the label is hidden.
        val failure = editError
            ?: s.localProblem
            ?: if (s.plainFallback) "Secure connection refused by this Java: using ws:// (no encryption)." else null
        problem.text = failure ?: ""
        problem.isVisible = failure != null

        // Blank unless connected with a code; otherwise singular for exactly one guide, e.g. 3
        // gives "3 guides follow this Cameo".
        viewers.text = when {
            !connected || s.code == null -> " "
            s.viewers == 0 -> "No guide follows this Cameo yet"
            s.viewers == 1 -> "1 guide follows this Cameo"
            else -> "${s.viewers} guides follow this Cameo"
        }

        // The button follows the state.
        val (label, primary, run) = when (s.status) {
            // CONNECTED and CONNECTING both offer Disconnect as a secondary button; retrying
            // offers an immediate connect; REPLACED and DISABLED fall to Connect.
            RelayConnection.Status.CONNECTED,
            RelayConnection.Status.CONNECTING -> Triple("Disconnect", false, model::disconnect)
            RelayConnection.Status.WAITING_TO_RETRY -> Triple("Retry now", true, model::connect)
            else -> Triple("Connect", true, model::connect)
        }
        action.text = label
        action.primary = primary
        onAction = run
    }

    /**
     * Starts from the model's current address; selecting all lets the first keystroke replace it.
     */
    private fun startEditing() {
        urlField.text = model.remoteUrl
        relayCards.show(relayRow, EDIT)
        urlField.requestFocusInWindow()
        urlField.selectAll()
    }

    /**
     * Used by Cancel, Escape and a successful save; unlike closeEditor it also refreshes so the
     * view card shows current values.
     */
    private fun stopEditing() {
        closeEditor()
        refresh()
    }

    private fun closeEditor() {
        editError = null
        relayCards.show(relayRow, VIEW)
    }

    /**
     * The trimmed text is what gets stored; normalizeBase only decides whether it is accepted. On
     * rejection the editor stays open and refresh shows the error under the relay row.
     */
    private fun saveUrl() {
        val typed = urlField.text.trim()
        // Validate before saving.
        if (RelayEndpoint.normalizeBase(typed) == null) {
            editError = "<html>Not a relay address. It looks like<br>" +
                "wss://relay-host.example/relay</html>"
            refresh()
            return
        }
        model.remoteUrl = typed
        stopEditing()
    }

    /**
     * Puts the text on the system clipboard and briefly swaps the button's icon for a check as
     * confirmation.
     */
    private fun copy(text: String?, button: IconButton) {
        if (text == null) return
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        button.flash(CheckIcon, "Copied")
    }

    // --- parts ---------------------------------------------------------------

    /** A status dot. */
    private class Dot : JComponent() {
        /**
         * Set by refresh, which repaints after changing it.
         */
        var color: Color = GREY

        init {
            preferredSize = Dimension(14, 14)
            minimumSize = preferredSize
            maximumSize = preferredSize
        }

        /**
         * Draws a 12px circle inset by 1 in the fixed 14px box; painting on a copy of the Graphics
         * keeps the antialias hint and colour from leaking to other painting.
         */
        override fun paintComponent(g: Graphics) {
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = color
            g2.fillOval(1, 1, 12, 12)
            g2.dispose()
        }
    }

    /** A flat, rounded, anti-aliased button; primary ones are filled with the accent colour. */
    private class FlatButton(text: String, primary: Boolean) : JButton(text) {
        /**
         * The setter also sets the text colour, white on the filled accent or ink on white, so
         * callers only flip this flag.
         */
        var primary = primary
            set(value) {
                field = value
                foreground = if (value) Color.WHITE else INK
                repaint()
            }

        init {
            isFocusable = false
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            isRolloverEnabled = true
            font = font.deriveFont(Font.BOLD, 12f)
            border = BorderFactory.createEmptyBorder(7, 16, 7, 16)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            // Assigning through the property runs the setter, so the initial foreground is set
            // too; the constructor parameter alone would not do that.
            this.primary = primary
        }

        override fun paintComponent(g: Graphics) {
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Hover is ignored when disabled, so a disabled button never shows the darker shade.
            val hover = isEnabled && model.isRollover
            if (primary) {
                g2.color = if (hover) ACCENT_DARK else ACCENT
                g2.fillRoundRect(0, 0, width - 1, height - 1, 10, 10)
            } else {
                g2.color = if (hover) HOVER else Color.WHITE
                g2.fillRoundRect(0, 0, width - 1, height - 1, 10, 10)
                g2.color = CARD_LINE
                g2.drawRoundRect(0, 0, width - 1, height - 1, 10, 10)
            }
            g2.dispose()
            // The background is painted first and content area filling is off, so the superclass
            // draws only the text on top.
            super.paintComponent(g)
        }
    }

    /** A bare glyph with a disc on hover. */
    private class IconButton(
        private val normal: Icon,
        onClick: (IconButton) -> Unit,
    ) : JButton(normal) {

        init {
            // Keeps Swing from producing its own greyed icon; LineIcon already paints itself in
            // the placeholder colour when the button is disabled.
            disabledIcon = normal
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            isRolloverEnabled = true
            preferredSize = Dimension(32, 32)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener { onClick(this) }
        }

        /** The tooltip to restore while a flash shows, so a second flash keeps it. */
        private var restingTip: String? = null

        /** Shows [icon] for a moment, then the normal one. */
        fun flash(icon: Icon, tip: String) {
            // The icon and tooltip are swapped back after 1500 ms by a one-shot timer.
            val before = restingTip ?: toolTipText.also { restingTip = it }
            setIcon(icon)
            toolTipText = tip
            Timer(1500) {
                setIcon(normal)
                toolTipText = before
                restingTip = null
            }.apply { isRepeats = false }.start()
        }

        override fun paintComponent(g: Graphics) {
            if (isEnabled && model.isRollover) {
                val g2 = g.create() as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = HOVER
                g2.fillOval(0, 0, width - 1, height - 1)
                g2.dispose()
            }
            super.paintComponent(g)
        }
    }

    /** A 16px line icon. */
    private abstract class LineIcon : Icon {
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16

        open fun color(): Color = INK

        /**
         * Coordinates in draw are relative to the icon's top-left corner after the translate; the
         * colour follows the owning component's enabled state.
         */
        override fun paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.translate(x, y)
            g2.color = if (c.isEnabled) color() else PLACEHOLDER
            g2.stroke = BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            draw(g2)
            g2.dispose()
        }

        abstract fun draw(g: Graphics2D)
    }

    private object CopyIcon : LineIcon() {
        override fun draw(g: Graphics2D) {
            // Two overlapping sheets.
            g.drawPolyline(intArrayOf(5, 5, 14, 14, 12), intArrayOf(3, 1, 1, 10, 10), 5)
            g.drawRoundRect(2, 4, 8, 11, 3, 3)
        }
    }

    private object PencilIcon : LineIcon() {
        override fun draw(g: Graphics2D) {
            g.drawPolygon(intArrayOf(11, 14, 5, 2, 2), intArrayOf(2, 5, 14, 14, 11), 5)
            g.drawLine(9, 4, 12, 7)
        }
    }

    private object CheckIcon : LineIcon() {
        override fun color() = GREEN
        override fun draw(g: Graphics2D) {
            // Heavier stroke than the 1.6 set by paintIcon, so the check stands out.
            g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.drawPolyline(intArrayOf(3, 7, 13), intArrayOf(8, 12, 4), 3)
        }
    }

    /** The Auto/Online/This-computer choice as one segmented control. */
    private class Segmented(
        labels: List<String>,
        private val onPick: (Int) -> Unit,
    ) : JPanel(GridLayout(1, labels.size, 2, 0)) {

        /**
         * -1 means nothing selected until the first select call.
         */
        private var selected = -1

        private val segments = labels.mapIndexed { index, text ->
            object : JToggleButton(text) {
                init {
                    isFocusable = false
                    isContentAreaFilled = false
                    isBorderPainted = false
                    font = font.deriveFont(Font.BOLD, 12f)
                    border = BorderFactory.createEmptyBorder(5, 14, 5, 14)
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    // Clicking the segment already selected re-marks it but does not call onPick,
                    // so no redundant mode switch reaches the model.
                    addActionListener {
                        val changed = selected != index
                        select(index)
                        if (changed) onPick(index)
                    }
                }

                override fun paintComponent(g: Graphics) {
                    if (isSelected) {
                        val g2 = g.create() as Graphics2D
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                        g2.color = INK
                        // An arc equal to the height rounds the ends into a pill.
                        g2.fillRoundRect(0, 0, width, height, height, height)
                        g2.dispose()
                    }
                    super.paintComponent(g)
                }
            }
        }

        init {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(3, 3, 3, 3)
            segments.forEach(::add)
        }

        /**
         * Sets selection and text colour for all segments at once, so exactly one segment shows as
         * selected.
         */
        fun select(index: Int) {
            selected = index
            segments.forEachIndexed { i, segment ->
                segment.isSelected = i == index
                segment.foreground = if (i == index) Color.WHITE else MUTED
            }
            repaint()
        }

        fun setTips(vararg tips: String) {
            // zip stops at the shorter list, so extra tips are dropped and missing ones leave
            // segments without a tooltip.
            segments.zip(tips).forEach { (segment, tip) -> segment.toolTipText = tip }
        }

        /**
         * Draws the track behind the segments as a pill with a border; the selected segment's own
         * pill is painted on top.
         */
        override fun paintComponent(g: Graphics) {
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = CARD
            g2.fillRoundRect(0, 0, width - 1, height - 1, height, height)
            g2.color = CARD_LINE
            g2.drawRoundRect(0, 0, width - 1, height - 1, height, height)
            g2.dispose()
        }
    }

    companion object {
        private fun label(size: Float, style: Int, color: Color, mono: Boolean = false) =
            JLabel("", SwingConstants.LEADING).apply {
                // Monospaced labels get a new font at the integer size; others derive from the
                // default label font.
                font = if (mono) Font(Font.MONOSPACED, style, size.toInt()) else font.deriveFont(style, size)
                foreground = color
            }

        private fun button(text: String, primary: Boolean = false) = FlatButton(text, primary)

        private fun row(align: Int, gap: Int, vararg parts: JComponent) =
            JPanel(FlowLayout(align, gap, 0)).apply {
                isOpaque = false
                parts.forEach(::add)
            }

        private val GREEN = Color(0x2E, 0x9D, 0x57)
        private val ORANGE = Color(0xD4, 0x8A, 0x17)
        private val RED = Color(0xC0, 0x39, 0x2B)
        private val GREY = Color(0x8A, 0x93, 0x9B)
        private val INK = Color(0x1F, 0x2A, 0x33)
        private val MUTED = Color(0x5C, 0x67, 0x70)
        private val PLACEHOLDER = Color(0xB5, 0xBC, 0xC3)
        private val CARD = Color(0xF3, 0xF6, 0xF9)
        private val CARD_LINE = Color(0xD5, 0xDC, 0xE3)
        private val HOVER = Color(0xE4, 0xE9, 0xEE)
        private val ACCENT = Color(0x25, 0x63, 0xEB)
        private val ACCENT_DARK = Color(0x1D, 0x4E, 0xD8)
        private const val VIEW = "view"
        private const val EDIT = "edit"

        /**
         * Shared by the segment click handler and by refresh, so both convert between index and
         * mode the same way.
         */
        private val MODES = listOf(RelayMode.AUTO, RelayMode.REMOTE, RelayMode.LOCAL)
        /**
         * Computed once for the whole class; used in the relay text and by the copy button.
         */
        private val LOCAL_URL = LocalRelayServer.url(8787)
    }
}
