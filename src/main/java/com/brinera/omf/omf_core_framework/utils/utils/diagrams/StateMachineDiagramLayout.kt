/*
 * Lays out state-machine diagrams from the inside out by packing the vertices of each region in
 * composite states, then moving and resizing that region around its content. Composite states are
 * handled from the most deeply nested to the outermost, so an outer region is measured after the
 * states inside it have been resized. Top-level vertices are laid out next, and the diagram frame
 * is then grown to enclose everything. Every shape change runs inside a DiagramLayouts.inSession
 * call, and each step reads the bounds that the step before it left.
 */
package com.brinera.omf.omf_core_framework.utils.utils.diagrams

import com.dassault_systemes.modeler.foundation.diagram.command.ReshapePresentationElement
import com.dassault_systemes.modeler.foundation.diagram.symbols.ReshapeMode
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.magicdraw.uml.symbols.shapes.RegionView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.magicdraw.uml.symbols.shapes.StateView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex

import java.awt.Point
import java.awt.Rectangle

/**
 * Performs a hierarchical layout for State-Machine diagrams.
 *
 * Approach:
 *  1. Find all composite [StateView]s (those with one or more [RegionView] children).
 *  2. Process from deepest nesting level to shallowest:
 *     a. Layout vertices inside each region.
 *     b. Anchor the content to a fixed top-left margin inside the region.
 *     c. Shrink-to-content: set region body size, then region height to fit the content.
 *  3. Layout top-level vertices (those not enclosed in a state).
 *  4. Fit the diagram frame to the total content bounds.
 *
 * Position/size mutations of regions use [ReshapePresentationElement] directly,
 * inside [DiagramLayouts.inSession].
 */
object StateMachineDiagramLayout : DiagramLayoutStrategy {

    override fun getName() = "stateMachine"

    /**
     * Compared by exact string equality against the diagram type name, so any other type name is
     * rejected.
     */
    private val TYPES = setOf(
        "SysML State Machine Diagram",
        "UML State Machine Diagram",
        "State Machine Diagram",
    )

    /**
     * Used as the inset between a region's top-left corner and its content, as the padding added
     * on each side when sizing a region, and as the right and bottom padding of the frame.
     */
    private const val MARGIN          = 30
    /**
     * These two minimums also bound the frame size in fitFrame, not only the sizes of states and
     * regions.
     */
    private const val MIN_STATE_WIDTH = 120
    private const val MIN_REGION_HEIGHT = 60

    /**
     * Returns true only when the type matches and at least one state view owns a region, so a
     * state-machine diagram with only simple states is declined.
     */
    override fun appliesTo(diagramPe: DiagramPresentationElement): Boolean {
        if (diagramPe.diagramType?.type !in TYPES) return false
        return compositeStates(diagramPe).isNotEmpty()
    }

    override fun layout(diagramPe: DiagramPresentationElement) {
        // The project is needed to open the editing sessions, so a diagram with no project fails
        // here before any shape is changed.
        val project = Project.getProject(diagramPe.diagram as BaseElement)
            ?: throw IllegalStateException("Diagram is not attached to a project")

        // Process deepest composite states first so parent sizes account for children.
        val allComposites = compositeStates(diagramPe)
            .sortedByDescending { depth(it) }

        // For each region, the automatic layout runs first and shrinkToContent runs after it, so
        // anchoring and sizing use the packed positions; nested composite states in the region
        // already carry their shrunk sizes.
        allComposites.forEach { state ->
            regionsOf(state).indices.forEach { i ->
                val region = regionsOf(state)[i]
                // 1. Pack vertices inside this region.
                DiagramLayouts.layoutSelection(diagramPe, vertexShapes(region))
                // 2. Anchor, shrink to content.
                shrinkToContent(project, state, region)
            }
        }

        // Layout top-level (non-nested) states/vertices
        DiagramLayouts.layoutSelection(diagramPe, topLevelShapes(diagramPe))

        // Report sizes for diagnostics
        compositeStates(diagramPe).forEach { state ->
            DiagramLayouts.report(
                "${state.element?.humanName}: ${state.bounds} regions=${regionsOf(state).map { it.bounds }}"
            )
        }

        // Fit the diagram frame
        DiagramLayouts.inSession(project, "OMF:layout:fit frame") { fitFrame(diagramPe) }
    }

    // ── Composite-state / region helpers ────────────────────────────────────

    private fun compositeStates(diagramPe: DiagramPresentationElement): List<StateView> =
        descendants(diagramPe).filterIsInstance<StateView>().filter { regionsOf(it).isNotEmpty() }

    /**
     * Returns the [RegionView] children of [state], sorted top-to-bottom
     * then left-to-right.
     */
    private fun regionsOf(state: StateView): List<RegionView> =
        state.regions?.sortedWith(compareBy({ it.bounds.y }, { it.bounds.x })) ?: emptyList()

    // ── Vertex shape helpers ────────────────────────────────────────────────

    private fun vertexShapes(container: PresentationElement): List<PresentationElement> =
        container.presentationElements.filter { it is ShapeElement && it.element is Vertex }

    /**
     * Counts as top-level only when no StateView appears anywhere in the parent chain, so every
     * vertex inside any region is excluded here.
     */
    private fun topLevelShapes(diagramPe: DiagramPresentationElement): List<PresentationElement> =
        descendants(diagramPe).filter {
            it is ShapeElement && it.element is Vertex && enclosingState(it) == null
        }

    // ── Region sizing (shrink-to-content) ───────────────────────────────────

    /**
     * Anchors [region]'s contents to a fixed top-left margin and shrinks the
     * region to fit.
     *
     * Steps:
     *   a. Move the vertices inside [region] so their bounding box sits at a
     *      [MARGIN]×[MARGIN] offset from the region's top-left corner.
     *   b. Compute the bounding box of all vertices inside [region].
     *   c. Set the region body size to (content bb width) + 2*[MARGIN]
     *      × (content bb height) + 2*[MARGIN], corrected by the gap between
     *      region and body bounds, with [MIN_STATE_WIDTH] / [MIN_REGION_HEIGHT] minimums.
     *   d. Set [region] height to the same target height.
     *
     * All mutations go through [DiagramLayouts.inSession].
     */
    private fun shrinkToContent(project: Project, state: StateView, region: RegionView) {
        // If the state has no model element, this is null and shows as "null" in the session names
        // and the report text.
        val stateName = state.element?.humanName

        // a. Anchor content to fixed top-left margin.
        DiagramLayouts.inSession(project, "OMF:layout:anchor '$stateName'") { anchor(region) }

        // b+c. Compute target region size from the content bounds.
        val cb           = contentBounds(region)
        // For content 200×80, the height is max(60, 80+60)=140 and the width is max(120,
        // 200+60)=260; an empty region (cb null) gets 60 and 120.
        val targetRegionH = maxOf(MIN_REGION_HEIGHT, (cb?.height ?: 0) + 2 * MARGIN)
        val targetWidth   = maxOf(MIN_STATE_WIDTH, (cb?.width ?: 0) + 2 * MARGIN)

        // c1. Shrink body ShapeElement to fit content.
        regionBody(region)?.let { body ->
            DiagramLayouts.inSession(project, "OMF:layout:region body '$stateName'") {
                // Body stays at its position; size is corrected by the gap between region and body bounds.
                val rb = region.bounds
                // The body keeps the same inset from the region on the right and bottom; for a
                // 300×150 region and a 290×130 body, with the 260×140 target, the body becomes
                // 250×120.
                val bb = body.bounds
                reshape(body, Rectangle(bb.x, bb.y, targetWidth - (rb.width - bb.width),
                                        targetRegionH - (rb.height - bb.height)))
            }
        }

        // c2. Resize the RegionView (height only; width stays the same).
        DiagramLayouts.inSession(project, "OMF:layout:region '$stateName'") {
            // This runs after the body reshape, so it reads the region bounds as they are after
            // the body change and keeps that x, y and width.
            val rb = region.bounds
            reshape(region, Rectangle(rb.x, rb.y, rb.width, targetRegionH))
        }

        // Reads region.bounds after both reshapes, so the report shows the resulting size next to
        // the target.
        DiagramLayouts.report(
            "$stateName: region ${regionsOf(state).indexOf(region)} " +
            "target=${targetWidth}x$targetRegionH -> ${region.bounds}"
        )
    }

    /**
     * One [ReshapePresentationElement] for [shape] → [bounds] with
     * [ReshapeMode.BOTTOM_RIGHT_CORNER].
     */
    internal fun reshape(shape: ShapeElement, bounds: Rectangle) {
        // Runs the command immediately without opening a session; callers in this object wrap it
        // in DiagramLayouts.inSession.
        ReshapePresentationElement(shape, bounds).apply {
            setReshapeMode(ReshapeMode.BOTTOM_RIGHT_CORNER)
        }.execute()
    }

    /**
     * Returns the [ShapeElement] child whose model element is the [RegionView]'s own
     * model element — i.e. the "body" sub-shape of the region.
     */
    private fun regionBody(region: RegionView): ShapeElement? =
        region.presentationElements
            .filterIsInstance<ShapeElement>()
            .firstOrNull { it.element == region.element }

    // ── Other helpers ───────────────────────────────────────────────────────

    internal fun fitFrame(diagramPe: DiagramPresentationElement) {
        // Only the first frame child of the diagram is used, and without one the method does
        // nothing.
        val frame = diagramPe.presentationElements
            .filterIsInstance<DiagramFrameView>().firstOrNull() ?: return
        // Takes the union of the frame's child shapes, leaving out shapes whose element is a
        // Diagram; with no such shapes, the frame is left unchanged.
        val content = frame.presentationElements
            .filterIsInstance<ShapeElement>().filter { it.element !is Diagram }
            .map { it.bounds }
            .reduceOrNull { a, b -> a.union(b) } ?: return
        // The frame keeps its top-left corner; with the frame at (10,10) and content ending at
        // (500,400), it becomes 520×420 wide and high.
        val fb = frame.bounds
        PresentationElementsManager.getInstance().reshapeShapeElement(
            frame,
            Rectangle(
                fb.x, fb.y,
                maxOf(MIN_STATE_WIDTH, content.x + content.width + MARGIN - fb.x),
                maxOf(MIN_REGION_HEIGHT, content.y + content.height + MARGIN - fb.y),
            )
        )
    }

    /**
     * Moves all vertex shapes in [region] so the content's bounding-box top-left
     * corner lands at ([MARGIN], [MARGIN]) from the region's top-left corner.
     */
    internal fun anchor(region: RegionView) {
        // The whole vertex set moves by one offset, so the vertices keep their positions relative
        // to each other.
        val shapes = vertexShapes(region)
        val cb     = contentBounds(region) ?: return
        val rb     = region.bounds
        // With the region at (100,50) and content starting at (160,90), dx=-30 and dy=-10, which
        // pulls the content up and left to the 30-pixel inset.
        val dx     = rb.x + MARGIN - cb.x
        val dy     = rb.y + MARGIN - cb.y
        // Content that already sits at the inset is not moved.
        if (dx == 0 && dy == 0) return
        PresentationElementsManager.getInstance()
            .movePresentationElements(shapes, Point(dx, dy))
    }

    /**
     * The union of all vertex shape bounds in the region, or null when it holds no vertex shapes,
     * which callers treat as empty content.
     */
    private fun contentBounds(region: RegionView): Rectangle? =
        vertexShapes(region).map { it.bounds }.reduceOrNull { a, b -> a.union(b) }

    // ── Tree helpers ────────────────────────────────────────────────────────

    private fun enclosingState(pe: PresentationElement): StateView? {
        // Returns the nearest StateView ancestor, even one that is several levels up through
        // regions.
        var parent: PresentationElement? = pe.parent
        while (parent != null) {
            if (parent is StateView) return parent
            parent = parent.parent
        }
        return null
    }

    internal fun depth(pe: PresentationElement): Int {
        // Only StateView ancestors are counted, so a vertex in a region of a state nested inside
        // another state's region has depth 2, and region or frame levels add nothing.
        var d = 0; var parent: PresentationElement? = pe.parent
        while (parent != null) { if (parent is StateView) d++; parent = parent.parent }
        return d
    }

    /**
     * Pre-order flattening of every nested presentation element below pe, with pe itself left out.
     */
    private fun descendants(pe: PresentationElement): List<PresentationElement> =
        pe.presentationElements.flatMap { listOf(it) + descendants(it) }
}
