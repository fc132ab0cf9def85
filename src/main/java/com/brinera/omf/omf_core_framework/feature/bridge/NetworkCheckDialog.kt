/*
 * Shows one modeless window that runs a relay network check for this computer and presents the
 * outcome. The run button starts a RelayNetworkCheck on a daemon thread, using the relay URL and
 * manual proxy read from RelayBridge. Log lines stream into the text area, and the finished report
 * goes back to the Swing thread, where showResult fills the verdict and enables the buttons. The
 * report lives in a local of show that the apply and copy handlers share, and apply passes its
 * recommendation to RelayBridge.applyNetwork. The dialog field keeps at most one window open at a
 * time.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.Desktop
import java.net.InetAddress
import java.net.URI

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities

import com.brinera.omf.omf_core_framework.feature.mcp.MCPHttpServer

/**
 * Lets this computer check how it can reach the relay: a plain-language verdict,
 * the technical log, the recommendation ready to apply and a link to the reports
 * page of the relay.
 */
object NetworkCheckDialog {

    /**
     * Holds the open window, so a second call to show brings it to the front instead of building
     * another; it is cleared when the window is disposed.
     */
    private var dialog: JDialog? = null

    fun show(owner: Window?) {
        dialog?.let {
            it.toFront()
            return
        }

        val window = JDialog(owner, "Relay network check", Dialog.ModalityType.MODELESS)
        val label = JTextField(defaultLabel(), 28)
        val run = JButton("Run the check")
        val output = JTextArea(22, 90).apply {
            isEditable = false
            font = Font(Font.MONOSPACED, Font.PLAIN, 12)
            lineWrap = true
        }
        val verdict = JLabel(
            "<html>Tests WebSocket, HTTPS and long requests to the relay, directly and " +
                "through the proxies of Windows. About 30 seconds.</html>"
        )
        val apply = JButton("Apply the recommendation").apply { isEnabled = false }
        val copy = JButton("Copy the report").apply { isEnabled = false }
        val reports = JButton("All reports (browser)")
        // Written only on the Swing thread when a run ends, and read by the apply and copy
        // handlers; it stays null until a run produces a report and becomes null again after a
        // failed run.
        var report: RelayNetworkCheck.Report? = null

        run.addActionListener {
            // The three buttons stay off while the check runs, so a second run cannot start and an
            // older report cannot be applied or copied in the meantime.
            run.isEnabled = false
            apply.isEnabled = false
            copy.isEnabled = false
            output.text = ""
            verdict.text = "Running..."
            // A blank remote URL falls back to a fixed default relay, so the check can still run
            // before any relay is configured.
            val relay = RelayBridge.remoteUrl.ifBlank { BridgeOptionHelper.DEFAULT_RELAY_URL }
            val manual = RelayBridge.manualProxy
            // The check takes tens of seconds, so it runs off the Swing thread; as a daemon thread
            // it never keeps the JVM alive on exit.
            Thread({
                val result = try {
                    RelayNetworkCheck(
                        relay,
                        { line: String -> appendOutput(output, line) },
                        { text: String -> MCPHttpServer.parseJson(text) },
                        manual,
                    ).run(label.text.trim())
                } catch (e: Exception) {
                    // Any exception ends in a null report, which showResult presents as no way
                    // through while still enabling the run button again.
                    appendOutput(output, "The check failed: ${e.message}")
                    null
                }
                // The report is stored and the components updated in one Swing task, so the
                // handlers never see the report without the matching button states.
                SwingUtilities.invokeLater {
                    report = result
                    showResult(result, run, copy, apply, verdict, window)
                }
            }, "omf-bridge-network-check").apply { isDaemon = true }.start()
        }

        apply.addActionListener {
            report?.recommendation?.let {
                RelayBridge.applyNetwork(it.transport, it.proxy, it.manualProxy)
                apply.text = "Applied: reconnecting"
                apply.isEnabled = false
            }
        }

        copy.addActionListener {
            report?.let {
                Toolkit.getDefaultToolkit().systemClipboard
                    .setContents(StringSelection(it.json), null)
            }
            copy.text = "Copied"
        }

        reports.addActionListener {
            // Nothing happens when the remote URL does not normalize. Replacing the leading ws
            // with http turns wss into https and ws into http, and a trailing /relay path is
            // dropped before the reports page path is appended.
            RelayEndpoint.normalizeBase(RelayBridge.remoteUrl)?.let { base ->
                val site = base.replaceFirst(Regex("^ws"), "http").removeSuffix("/relay")
                try {
                    Desktop.getDesktop().browse(URI.create("$site/diag/reports.html"))
                } catch (e: Exception) {
                    appendOutput(output, "Open $site/diag/reports.html in a browser (${e.message})")
                }
            }
        }

        window.contentPane = JPanel(BorderLayout(0, 10)).apply {
            border = BorderFactory.createEmptyBorder(14, 16, 14, 16)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                add(JLabel("This computer:"))
                add(label)
                add(run)
            }, BorderLayout.NORTH)
            add(JScrollPane(output), BorderLayout.CENTER)
            add(JPanel(BorderLayout(0, 8)).apply {
                add(verdict, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                    add(reports)
                    add(copy)
                    add(apply)
                }, BorderLayout.SOUTH)
            }, BorderLayout.SOUTH)
        }
        // DISPOSE_ON_CLOSE below makes closing fire windowClosed, which frees the field so the
        // next show builds a fresh window.
        window.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                dialog = null
            }
        })
        window.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        window.pack()
        // Set after pack, so a packed window that came out smaller than 720 by 480 is enlarged to
        // that size.
        window.minimumSize = Dimension(720, 480)
        window.setLocationRelativeTo(owner)
        dialog = window
        window.isVisible = true
    }

    /**
     * Gives the initial label for this computer; if the host name lookup throws, the label is the
     * bare prefix without a host name.
     */
    private fun defaultLabel(): String =
        try {
            "Cameo on ${InetAddress.getLocalHost().hostName}"
        } catch (e: Exception) {
            "Cameo"
        }

    /**
     * Escapes text placed inside the verdict's HTML so it is never read as markup; the ampersand
     * is replaced first so the entities added afterwards are not escaped a second time.
     */
    private fun esc(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * The check's log callback calls this from the worker thread, so the append is posted to the
     * Swing thread; moving the caret to the end keeps the latest line in view.
     */
    private fun appendOutput(output: JTextArea, line: String) {
        SwingUtilities.invokeLater {
            output.append(line + "\n")
            output.caretPosition = output.document.length
        }
    }

    private fun showResult(
        result: RelayNetworkCheck.Report?, run: JButton, copy: JButton, apply: JButton,
        verdict: JLabel, window: JDialog,
    ) {
        run.isEnabled = true
        // Copy needs any report and apply needs a recommendation inside it; with a null report
        // both stay off and the fixed no-way-through wording appears.
        copy.isEnabled = result != null
        val rec = result?.recommendation
        apply.isEnabled = rec != null
        val title = rec?.title ?: "No way through found"
        val text = rec?.text ?: "Neither HTTPS nor WebSocket reaches the relay from this Java."
        // The manual proxy is added in parentheses after the proxy label only when it is
        // non-empty.
        val hint = if (rec != null) {
            "<br>Recommended: transport <b>${esc(rec.transport.label)}</b>, proxy " +
                "<b>${esc(rec.proxy.label)}</b>${if (rec.manualProxy.isNotEmpty()) " (${esc(rec.manualProxy)})" else ""}."
        } else {
            ""
        }
        // Both sentId and savedTo are optional: a missing sentId reads as not sent, and a missing
        // savedTo adds nothing.
        val sent = result?.sentId?.let { "Report sent to the relay ($it). " } ?: "Report not sent. "
        verdict.text = "<html><b>${esc(title)}</b><br>${esc(text)}$hint<br>" +
            "<span style='color:gray'>${esc(sent)}${esc(result?.savedTo?.let { "Saved in $it" } ?: "")}</span></html>"
        // Packs again because the verdict label can grow by several lines.
        window.pack()
    }
}
