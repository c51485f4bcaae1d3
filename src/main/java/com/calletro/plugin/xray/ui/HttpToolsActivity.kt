/*
 * Screen for editing the stored rewrite rules. The field starts with the value kept under
 * RedirectRulesKey, and Save writes the text back only after RequestManipulator accepts it.
 */
package com.calletro.plugin.xray.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calletro.debugging.DebugFeatures
import com.calletro.plugin.xray.network.RequestManipulator

/** Edits the request rewrite rules ("regex replacement" a line), checked before they are kept. */
class HttpToolsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rules = EditText(this).apply { setText(DebugFeatures.getStringValue(RequestManipulator.RedirectRulesKey)) }
        val save = Button(this).apply {
            text = "Save"
            setOnClickListener {
                val text = rules.text.toString()
                // Each rejected line puts its error on the field; the line index is zero-based, so
                // an error on the first line shows as "1: ...". Nothing is stored unless
                // validateRules returns true.
                if (RequestManipulator.validateRules(text) { line, rule, error -> rules.error = "${line + 1}: $rule: $error" }) {
                    DebugFeatures.setStringValue(RequestManipulator.RedirectRulesKey, text)
                    Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show()
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(rules)
            addView(save)
        })
    }
}
