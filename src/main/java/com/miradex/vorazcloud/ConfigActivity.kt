package com.miradex.vorazcloud

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText

class ConfigActivity : AppCompatActivity() {

    private var edit_url_server: EditText? = null
    /**
     * Stays empty until the button accepts an address; onDestroy uses the emptiness to decide
     * whether to persist.
     */
    private var host = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.config_activity)

        // Finishing here does not stop onCreate, so the views and listener below are still set up.
        verifyIfLogged()

        val btn_connect = findViewById<Button>(R.id.btn_connect)
        edit_url_server = findViewById(R.id.edit_url_server)

        btn_connect!!.setOnClickListener {
            host = validateUrl()
            if (host != "") {
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("host", host)
                startActivity(intent)
                this.finish()
            }
        }
    }

    private fun validateUrl(): String {
        if (edit_url_server!!.text.toString() == "") {
            edit_url_server!!.error = "Obrigatório!"
            return ""
        } else {
            val url_validate = edit_url_server!!.text.toString()
            val url_fix = StringBuilder()
            // Default to https when no scheme was typed
            if (!(url_validate.contains("http://") || url_validate.contains("https://")))
                url_fix.append("https://")

            url_fix.append(url_validate)
            return url_fix.toString()

        }
    }

    private fun verifyIfLogged() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val savedPreferences = prefs.all
        if (savedPreferences["host"] != null) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("host", savedPreferences["host"].toString())
            startActivity(intent)
            this.finish()
        }
    }

    override fun onDestroy() {
        // A launch that forwarded from saved preferences leaves host empty, so the stored entry is
        // kept unchanged.
        if (host != "") {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val editor = prefs.edit()
            editor.putString("host", host)
            editor.apply()
        }

        super.onDestroy()
    }

}
