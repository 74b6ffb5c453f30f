/*
 * A settings screen, built in code inside the base activity's column, for the pieces mode (auto,
 * on or off) and its size, parallel and delay numbers. onCreate gets the saved config as JSON from
 * Lopuxcore, which also sets mode, and showSettings then rebuilds the whole column from it. The
 * rebuilt column holds a config note, three radio buttons, three numeric rows, an apply button,
 * any pendingNote, and a status block from ipvxDirectStatus. Radio clicks, the apply button and
 * the forget row hand this activity to listeners and PiecesTask instances. The three input fields
 * are lateinit and exist only after showSettings has run once.
 */
package com.velvoro.mobile

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.browser.ClickListener
import app.browser.NavigationClickListener
import app.browser.PiecesTask
import app.browser.ProxyManager
import app.browser.SettingsBaseActivity
import app.browser.SupportedLanguages
import com.velvoro.core.lopuxcore.Lopuxcore
import org.json.JSONObject

class PiecesActivity : SettingsBaseActivity() {

    /**
     * Re-added under the apply button on every rebuild until it is replaced. When null, nothing is
     * added.
     */
    @JvmField var pendingNote: String? = null

    private lateinit var sizeInput: EditText
    private lateinit var parallelInput: EditText
    private lateinit var delayInput: EditText
    /**
     * Read by showSettings for which radio is checked, the parallel label, and whether the numeric
     * rows are hidden. loadSettings overwrites it from the config.
     */
    @JvmField var mode = "auto"

    /**
     * A blank or non-numeric field becomes 0, so an empty size box gives "size": 0. Calling this
     * before showSettings throws, because the lateinit fields are unset.
     */
    fun buildSettingsJson(): JSONObject = JSONObject()
        .put("mode", mode)
        .put("size", sizeInput.text.toString().toIntOrNull() ?: 0)
        .put("parallel", parallelInput.text.toString().toIntOrNull() ?: 0)
        .put("delay_ms", delayInput.text.toString().toIntOrNull() ?: 0)

    /**
     * Any failure, from the native call or from unparseable JSON, gives null and leaves mode
     * unchanged ("auto" on first load).
     */
    fun loadSettings(): JSONObject? = try {
        JSONObject(Lopuxcore.ipvxPieces(ProxyManager.getFilesPath(this), SupportedLanguages.currentLanguage(this)))
            .also { mode = it.optString("mode", "auto") }
    } catch (e: Throwable) { null }

    /**
     * The label takes all spare width beside a numbers-only field, and the row is appended to
     * column. A null value leaves the field blank.
     */
    private fun addSettingRow(label: String, value: Int?): EditText {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            isBaselineAligned = false
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(4))
        }
        row.addView(
            TextView(this).apply {
                text = label
                textSize = 15f
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(value?.toString().orEmpty())
            minEms = 4
            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
        }
        row.addView(input)
        column.addView(row)
        return input
    }

    fun showSettings(config: JSONObject?) {
        column.removeAllViews()
        // A null config and a config without "note" both give "", so no note row is added.
        val note = config?.optString("note").orEmpty()
        if (note.isNotEmpty()) addNote(note)
        val group = RadioGroup(this).apply { setPadding(dp(8), 0, dp(16), 0) }
        for ((value, labelRes, noteRes) in listOf(
            Triple("auto", R.string.pieces_auto, R.string.pieces_auto_note),
            Triple("on", R.string.pieces_on, R.string.pieces_on_note),
            Triple("off", R.string.pieces_off, R.string.pieces_off_note),
        )) {
            group.addView(RadioButton(this).apply {
                // The id comes from the mode string, so the group sees each of the three buttons
                // as separate.
                id = value.hashCode()
                text = "${getString(labelRes)}\n${getString(noteRes)}"
                textSize = 14f
                setPadding(dp(8), dp(10), 0, dp(10))
                isChecked = mode == value
                // The page is rebuilt so the labels and visible rows follow the chosen mode.
                // Rebuilding from the field contents keeps any unsaved numbers. A config note
                // does not carry over, because buildSettingsJson has no "note".
                setOnClickListener(NavigationClickListener(this@PiecesActivity, value, 1))
            })
        }
        column.addView(group)
        // optInt gives 0 for a missing key, so a config without "size" shows 0. A null config
        // leaves the field blank.
        sizeInput = addSettingRow(getString(R.string.pieces_size), config?.optInt("size"))
        // With mode "on" this row uses the fixed-parallel label instead of the plain one.
        parallelInput = addSettingRow(
            getString(if (mode == "on") R.string.pieces_parallel_fixed else R.string.pieces_parallel),
            config?.optInt("parallel")
        )
        delayInput = addSettingRow(getString(R.string.pieces_delay), config?.optInt("delay_ms"))
        // In 'off' mode the tuning rows are hidden.
        val off = mode == "off"
        // Each input's parent is the row built in addSettingRow, so the label is hidden along with
        // the field.
        for (input in listOf(sizeInput, parallelInput, delayInput)) {
            (input.parent as LinearLayout).visibility = if (off) View.GONE else View.VISIBLE
        }
        val applyLabel = getString(R.string.pieces_apply)
        // The outcome of an apply (saved, or the error) is kept in pendingNote so it survives the
        // rebuild below. It is replaced only by the next apply.
        val applyButton = Button(this)
        applyButton.text = applyLabel
        // Apply runs PiecesTask with 0. The forget row below uses PiecesTask with 1.
        applyButton.setOnClickListener(ClickListener(PiecesTask(this, 0), 1))
        applyButton.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(dp(16), dp(8), dp(16), dp(8)) }
        column.addView(applyButton)
        (pendingNote)?.let(::addNote)
        // If the status call or its parse fails, both lists come out empty, which hides both notes
        // and the forget row.
        val direct = try {
            JSONObject(Lopuxcore.ipvxDirectStatus())
        } catch (e: Throwable) { null }
        val pieced = direct?.optJSONArray("pieced")?.let { array ->
            (0 until array.length()).map(array::getString)
        } ?: emptyList()
        val blocked = direct?.optJSONArray("blocked")?.let { array ->
            (0 until array.length()).map(array::getString)
        } ?: emptyList()
        // For example, "pieced": ["a", "b"] fills the active note with "a, b".
        if (pieced.isNotEmpty()) addNote(getString(R.string.pieces_active, pieced.joinToString(", ")))
        if (blocked.isNotEmpty()) addNote(getString(R.string.pieces_blocked, blocked.joinToString(", ")))
        // The forget row, in the bad color, appears only when at least one host is listed as
        // pieced or blocked.
        if (pieced.isNotEmpty() || blocked.isNotEmpty()) {
            SettingsBaseActivity.addRow(this, getString(R.string.pieces_forget), null, getColor(R.color.bad), PiecesTask(this, 1), 2)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.pieces_title))
        // loadSettings runs first so mode is already set when the radio buttons decide which one
        // is checked.
        showSettings(loadSettings())
    }
}
