package com.cymevia.player

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getMode(state: MutableState<String>) = state.value

private fun getPlaylistName(state: MutableState<String>) = state.value

private fun getUrl(state: MutableState<String>) = state.value

private fun getUsername(state: MutableState<String>) = state.value

private fun getPassword(state: MutableState<String>) = state.value

private fun getLocalText(state: MutableState<String?>) = state.value

private fun getFormTab(state: MutableIntState) = state.intValue

private fun getMessage(state: MutableState<String>) = state.value

private fun isVisible(state: MutableState<Boolean>) = state.value

private fun setVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPending(state: MutableState<Boolean>) = state.value

private fun setPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSources(state: MutableState<List<SavedSource>>) = state.value

private fun getCheckedIds(state: MutableState<Set<String>>) = state.value

private fun getSelectedIndex(state: MutableIntState) = state.intValue

private fun getEditIndex(state: MutableIntState) = state.intValue

private fun getFocusIndex(state: MutableIntState) = state.intValue

private fun applyChecked(
    onChecked: (List<SavedSource>) -> Unit,
    sources: MutableState<List<SavedSource>>,
    checkedIds: MutableState<Set<String>>
) {
    // Only sources that are still in the list and checked are passed on.
    val ids = getCheckedIds(checkedIds)
    val active = getSources(sources).filter { it.id in ids }
    onChecked(active)
}

private fun editSource(
    fallbackMessage: String,
    scope: CoroutineScope,
    sources: MutableState<List<SavedSource>>,
    message: MutableState<String>,
    selectedIndex: MutableIntState,
    editIndex: MutableIntState,
    name: MutableState<String>,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    mode: MutableState<String>,
    localText: MutableState<String?>,
    scroll: ScrollState,
    nameFocus: FocusRequester,
    index: Int
) {
    val s = getSources(sources).getOrNull(index)
    // Sources with a panel id or the protected flag are never loaded into the form. An index out
    // of range changes nothing.
    if (s != null && (!s.panelId.isNullOrEmpty() || s.isProtected)) {
        setMessage(message, fallbackMessage)
        return
    }
    if (s == null) return
    setSelectedIndex(selectedIndex, index)
    setEditIndex(editIndex, index)
    setName(name, s.name)
    setUrl(url, s.url)
    // Credentials are not carried into the edit form.
    setUsername(username, "")
    setPassword(password, "")
    // Anything other than a local file is edited as a plain M3U URL.
    setMode(mode, if (s.mode == "Local M3U File") s.mode else "M3U URL")
    setLocalText(localText, s.localText)
    setMessage(message, "Editing ${s.name}: change name or URL, then Save & Load")
    // Scroll to the top first so the name field is on screen. If the requester is not attached,
    // requestFocus throws, and that is ignored here.
    scope.launch {
        scroll.animateScrollTo(0)
        try {
            nameFocus.requestFocus()
        } catch (e: IllegalStateException) {
        }
    }
}

private fun computedUrl(
    mode: MutableState<String>,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>
): String {
    if (getMode(mode) == "M3U URL") return normalizePlaylistUrl(getUrl(url))
    if (getMode(mode) == "Local M3U File") return ""
    val host = getUrl(url).trim().trimEnd('/')
    if (host.isBlank() || getUsername(username).isBlank() || getPassword(password).isBlank()) return ""
    val encodedUser = URLEncoder.encode(getUsername(username), "UTF-8")
    val encodedPass = URLEncoder.encode(getPassword(password), "UTF-8")
    return "$host/get.php?username=$encodedUser&password=$encodedPass&type=m3u_plus&output=ts"
}

private fun recordAndLoad(
    blocked: Boolean,
    fallbackMessage: String,
    context: Context,
    loadAfterSave: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    mode: MutableState<String>,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    localText: MutableState<String?>,
    message: MutableState<String>,
    sources: MutableState<List<SavedSource>>,
    editIndex: MutableIntState,
    playlistName: MutableState<String>,
    selectedIndex: MutableIntState,
    checkedIds: MutableState<Set<String>>,
    formTab: MutableIntState,
    onChecked: (List<SavedSource>) -> Unit,
    saveLoadFocus: FocusRequester
) {
    // Repeated taps are ignored while a save or load is still running.
    if (blocked || isBusy(busy) || isPending(pending)) return
    val chosenUrl = computedUrl(mode, url, username, password)
    // Local files need content; every other mode needs an http or https URL.
    if (getMode(mode) == "Local M3U File") {
        if (getLocalText(localText).isNullOrBlank()) {
            setMessage(message, "Select a local M3U file first")
            return
        }
    } else {
        if (!chosenUrl.startsWith("http://", ignoreCase = true) &&
            !chosenUrl.startsWith("https://", ignoreCase = true)
        ) {
            setMessage(message, "Enter a valid HTTP or HTTPS host / playlist URL")
            return
        }
    }
    // The row being edited wins. Otherwise the first source with the same URL is reused. Local
    // files have a blank URL, so they only match when edited.
    val targetSource = getSources(sources).getOrNull(getEditIndex(editIndex))
        ?: getSources(sources).firstOrNull { chosenUrl.isNotBlank() && it.url == chosenUrl }
    if (targetSource != null && (!targetSource.panelId.isNullOrEmpty() || targetSource.isProtected)) {
        setMessage(message, fallbackMessage)
        return
    }
    // The default name counts the current list, so with 3 sources it is "Playlist 4", even when an
    // existing row is replaced.
    val fallback = playlistName.let { getPlaylistName(it) }.ifBlank {
        "Playlist ${getSources(sources).size + 1}"
    }
    val edited = SavedSource(
        fallback, 
        getMode(mode), 
        chosenUrl, 
        id = targetSource?.id ?: UUID.randomUUID().toString(),
        // Only local sources carry their M3U text.
        localText = if (getMode(mode) == "Local M3U File") (getLocalText(localText) ?: "") else ""
    )
    if (getEditIndex(editIndex) >= 0) {
        setSources(sources, getSources(sources).toMutableList().also { it[getEditIndex(editIndex)] = edited })
        setSelectedIndex(selectedIndex, getEditIndex(editIndex))
        setEditIndex(editIndex, -1)
    } else {
        val existing = if (chosenUrl.isNotBlank()) getSources(sources).firstOrNull { it.url == chosenUrl } else null
        if (existing != null) {
            val existingIndex = getSources(sources).indexOfFirst { it.url == chosenUrl }
            // Every source with this URL is replaced, and the first match becomes selected.
            setSources(sources, getSources(sources).map { if (it.url == chosenUrl) edited else it })
            setSelectedIndex(selectedIndex, existingIndex)
        } else {
            setSources(sources, getSources(sources) + edited)
            // This reads the list again after the append, so lastIndex is the new entry.
            setSelectedIndex(selectedIndex, getSources(sources).lastIndex)
        }
    }
    // The list is persisted before the form is cleared.
    saveSources(context, getSources(sources))
    // The saved id is checked so that it is part of the load that follows.
    setCheckedIds(checkedIds, getCheckedIds(checkedIds) + edited.id)
    setName(playlistName, "")
    setUrl(url, "")
    setUsername(username, "")
    setPassword(password, "")
    setLocalText(localText, null)
    setFormTab(formTab, 0)
    setEditIndex(editIndex, -1)
    val willLoad = loadAfterSave
    // Pending is set before the checked sources are handed on, so the guard above blocks a second
    // save.
    setPending(pending, true)
    applyChecked(onChecked, sources, checkedIds)
    setMessage(message, "Saved ${edited.name}. Loading selected playlists…")
    if (willLoad) {
        scope.launch {
            // Waiting one frame lets the cleared form recompose before focus is requested. A focus
            // failure is swallowed.
            withFrameNanos { }
            runCatching { saveLoadFocus.requestFocus() }
        }
    }
}
