package com.cymevia.player

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal val dashGold = Color(0xFFFFC64D)
private val dashBlack = Color(0xFF08080C)
private val dashPanel = Color(0xF01A1717)
internal val dashMuted = Color(0xFFCDCAD0)
private val dashSoft = Color(0xFF2E2A26)

@Composable
private fun compactPlaylistScreen(): Boolean = true

@Composable
internal fun DashboardButton(label: String, enabled: Boolean=true, accent: Boolean = false, modifier: Modifier = Modifier, onClick:()->Unit) = CompactAction(label, modifier, enabled, accent, null, onClick)

fun loadSavedSources(raw:String):List<SavedSource> = try {
    val a=JSONArray(raw)
    buildList { for(i in 0 until a.length()){
        val o=a.getJSONObject(i)
            val id = o.optString("id").takeIf { value -> runCatching { UUID.fromString(value) }.isSuccess } ?: UUID.nameUUIDFromBytes((o.optString("url")+"|"+i).toByteArray(Charsets.UTF_8)).toString()
            add(SavedSource(o.optString("name"),o.optString("mode","M3U URL"),o.optString("url"),id,o.optString("localText"),o.optString("panelId"),o.optBoolean("protected")))
    }}
} catch(_:Throwable){emptyList()}

fun saveSources(context:Context,values:List<SavedSource>){
    val a=JSONArray(); values.forEach{s->a.put(JSONObject().put("name",s.name).put("mode",s.mode).put("url",s.url).put("id",s.id).put("localText",s.localText).put("panelId",s.panelId).put("protected",s.isProtected))}
    context.getSharedPreferences("world4k",0).edit().putString("saved_sources_v2",a.toString()).apply()
}

fun shortKey(seed:String,prefix:String,groups:Int=3):String { val s=seed.replace("-","").uppercase().ifBlank{UUID.randomUUID().toString().replace("-","").uppercase()}; return prefix+"-"+(0 until groups).map{i->s.substring((i*4).coerceAtMost((s.length-4).coerceAtLeast(0)),(i*4+4).coerceAtMost(s.length)).padEnd(4,'0')}.joinToString("-") }

fun rollingOtp(seed:String,nowMs:Long):String = (kotlin.math.abs("$seed:${nowMs/600_000L}".hashCode())%1_000_000).toString().padStart(6,'0')
