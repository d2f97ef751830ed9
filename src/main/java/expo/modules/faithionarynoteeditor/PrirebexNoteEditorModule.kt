/*
 * Declares the PrirebexNoteEditor module and its single view type. The View block lists every
 * event the view sends and maps each prop to a setter on PrirebexNoteEditorView. It also registers
 * async functions that receive the view as their first argument, cast the rest and call into the
 * view. Props are applied one setter at a time; the presentation pass waits for the end of the
 * batch.
 */
package expo.modules.faithionarynoteeditor

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlin.reflect.typeOf

/**
 * The module Expo instantiates: registers the note editor view with its events, props and
 * functions.
 */
@Suppress("UNCHECKED_CAST")
class PrirebexNoteEditorModule : Module() {
  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    // Names the module for the JavaScript side.
    Name("PrirebexNoteEditor")

    View(PrirebexNoteEditorView::class) {
      // The view can only dispatch event names declared here; a new event must be added to this
      // list.
      Events(
        "onChangeText", "onConfirmedDelta", "onNativeSelection", "onCommandAck", "onSnapshot",
        "onReturnIntent", "onBackspaceIntent", "onSelectionChange", "onEditorKeyPress", "onEditorSubmit",
        "onReferencePress", "onCaretRectChange", "onEditorTap", "onInputTelemetry", "onLayoutMetrics",
        "onSpacerAnimationComplete", "onEditorFocus", "onEditorBlur"
      )

      // Nullable parameter types let an absent or null value reach the setter, which decides what
      // null means.
      Prop("text") { view: PrirebexNoteEditorView, value: String? -> view.setText(value) }
      Prop("marks", SetMarks)
      Prop("references", SetReferences)
      Prop("activeReferenceIds", SetActiveReferenceIds)
      Prop("blocks") { view: PrirebexNoteEditorView, value: List<Map<String, Any?>>? -> view.setBlocks(value) }
      Prop("spacers") { view: PrirebexNoteEditorView, value: List<Map<String, Any?>>? -> view.setSpacers(value) }
      // Boolean props arrive as nullable too, so each setter must handle null as well as true and
      // false.
      Prop("editable") { view: PrirebexNoteEditorView, value: Boolean? -> view.setEditable(value) }
      Prop("inputTransactionGuarded") { view: PrirebexNoteEditorView, value: Boolean? ->
        view.setInputTransactionGuarded(value)
      }
      Prop("scrollEnabled") { view: PrirebexNoteEditorView, value: Boolean? -> view.setScrollEnabled(value) }
      Prop("inputMode") { view: PrirebexNoteEditorView, value: String? -> view.setInputMode(value) }
      Prop("referenceEntryPhase") { view: PrirebexNoteEditorView, value: String? -> view.setReferenceEntryPhase(value) }
      Prop("submitBehavior") { view: PrirebexNoteEditorView, value: String? -> view.setSubmitBehavior(value) }
      Prop("layoutRevision") { view: PrirebexNoteEditorView, value: Int? -> view.setLayoutRevision(value) }
      Prop("returnKeyType") { view: PrirebexNoteEditorView, value: String? -> view.setReturnKeyType(value) }
      Prop("debugTelemetryEnabled") { view: PrirebexNoteEditorView, value: Boolean? ->
        view.setDebugTelemetryEnabled(value)
      }
      Prop("placeholder") { view: PrirebexNoteEditorView, value: String? -> view.setPlaceholder(value) }
      Prop("placeholderTextColor") { view: PrirebexNoteEditorView, value: Int? -> view.setPlaceholderTextColor(value) }
      Prop("textColor") { view: PrirebexNoteEditorView, value: Int? -> view.setTextColor(value) }
      Prop("selectionColor") { view: PrirebexNoteEditorView, value: Int? -> view.setSelectionColor(value) }
      Prop("referenceTextColor") { view: PrirebexNoteEditorView, value: Int? -> view.setReferenceTextColor(value) }
      Prop("referenceBackgroundColor") { view: PrirebexNoteEditorView, value: Int? ->
        view.setReferenceBackgroundColor(value)
      }
      Prop("activeReferenceTextColor") { view: PrirebexNoteEditorView, value: Int? ->
        view.setActiveReferenceTextColor(value)
      }
      Prop("activeReferenceBackgroundColor") { view: PrirebexNoteEditorView, value: Int? ->
        view.setActiveReferenceBackgroundColor(value)
      }
      Prop("expandedReferenceTextColor") { view: PrirebexNoteEditorView, value: Int? ->
        view.setExpandedReferenceTextColor(value)
      }
      Prop("expandedReferenceBackgroundColor") { view: PrirebexNoteEditorView, value: Int? ->
        view.setExpandedReferenceBackgroundColor(value)
      }
      Prop("highlightTextColor") { view: PrirebexNoteEditorView, value: Int? -> view.setHighlightTextColor(value) }
      Prop("highlightBackgroundColor") { view: PrirebexNoteEditorView, value: Int? ->
        view.setHighlightBackgroundColor(value)
      }
      Prop("quoteTextColor") { view: PrirebexNoteEditorView, value: Int? -> view.setQuoteTextColor(value) }
      Prop("quoteBackgroundColor") { view: PrirebexNoteEditorView, value: Int? -> view.setQuoteBackgroundColor(value) }
      Prop("quoteRuleColor", SetQuoteRuleColor)
      Prop("fontFamily", SetFontFamily)
      Prop("fontSize", SetFontSize)
      Prop("lineHeight", SetLineHeight)
      Prop("sessionId") { view: PrirebexNoteEditorView, value: String? -> view.setSessionId(value) }
      Prop("documentIdentity", SetDocumentIdentity)
      Prop("documentRevision", SetDocumentRevision)
      Prop("protocolMode", SetProtocolMode)

      // Props arrive in batches; the presentation pass runs once after each batch.
      OnViewDidUpdateProps { view: PrirebexNoteEditorView -> view.applyPresentationIfNeeded() }

      // The optional map is a command with sessionId and commandId; the tests show it answered
      // through onCommandAck and also accept null.
      AsyncFunction("focus", ViewType1, MapType2) { args ->
        (args[0] as PrirebexNoteEditorView).focus(args[1] as Map<String, Any?>?)
      }
      AsyncFunction("blur", { typeOf<PrirebexNoteEditorView>() }, MapType10) { args ->
        (args[0] as PrirebexNoteEditorView).blur(args[1] as Map<String, Any?>?)
      }
      // Start and end are UTF-16 offsets. An end beyond the text is acked as superseded with
      // selection-out-of-bounds, and a stale baseDocumentRevision is acked as
      // stale-document-revision.
      AsyncFunction(
        "setSelection",
        { typeOf<PrirebexNoteEditorView>() },
        { typeOf<Int>() },
        { typeOf<Int>() },
        { typeOf<Map<String, Any?>?>() },
        body = SetSelection
      )
      // Arguments are the new text, selection start and end, and a command map. In the tests a
      // replacement also takes the command's baseDocumentRevision as the revision later snapshots
      // report.
      AsyncFunction("replaceSnapshot", ViewType12, StringType13, IntType14, IntType15, MapType16, body = ReplaceSnapshot)
      // The answer is an onSnapshot event carrying the text, selection, revision, buffer hash and
      // the requesting commandId, plus an ack.
      AsyncFunction("requestSnapshot", ViewType18, MapType19, body = RequestSnapshot)
      // Takes only the view, whose KType ViewType11 supplies; the result is a map with supported
      // and passed entries.
      AsyncFunction("runDebugCompositionContract", ViewType11) { args ->
        (args[0] as PrirebexNoteEditorView).runDebugCompositionContract()
      }
      // Arguments are spacer id, target height, duration and animation id. Completion comes back
      // through onSpacerAnimationComplete: completed, cancelled when a newer animation replaces
      // it, or missing for an unknown spacer id.
      AsyncFunction(
        "animateSpacerHeight",
        { typeOf<PrirebexNoteEditorView>() },
        { typeOf<String>() },
        { typeOf<Double>() },
        { typeOf<Double>() },
        { typeOf<String>() }
      ) { args ->
        (args[0] as PrirebexNoteEditorView).animateSpacerHeight(
          args[1] as String,
          args[2] as Double,
          args[3] as Double,
          args[4] as String
        )
      }
      // Returns the journal records for one document identity, in sequence order; an identity with
      // no records yields an empty list.
      AsyncFunction("readDurableSnapshots", ViewType21, StringType22) { args ->
        (args[0] as PrirebexNoteEditorView).readDurableSnapshots(args[1] as String)
      }
      // Arguments are the document identity and an operation id. True means a record was removed;
      // an unknown id returns false.
      AsyncFunction(
        "acknowledgeDurableOperation",
        { typeOf<PrirebexNoteEditorView>() },
        { typeOf<String>() },
        { typeOf<String>() }
      ) { args ->
        (args[0] as PrirebexNoteEditorView).acknowledgeDurableOperation(args[1] as String, args[2] as String)
      }
    }
  }
}
