/*
 * Caches a parsed channel list next to a raw catalog file as a gzip-compressed binary index with a
 * ".catalog" suffix. write stores a header (magic number, the raw file's length and modification
 * time, record count) and then every Channel field in a fixed order, and read must consume them in
 * exactly that order. read returns null when the index is missing, stale, malformed or unreadable.
 * Source id and name are not stored; read fills them from the given SavedSource.
 */
package com.cymevia.player

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

internal object CatalogDiskIndex {
	private const val MAGIC = 0x57344B35
	/**
	 * Strings are stored as an int byte count followed by their UTF-8 bytes.
	 */
	private fun DataOutputStream.text(value: String) { val bytes=value.toByteArray(Charsets.UTF_8); writeInt(bytes.size); write(bytes) }
	private fun DataInputStream.text(): String {
		// Negative or oversized lengths are rejected so corrupt data cannot force a huge
		// allocation.
		val size=readInt(); if (size !in 0..1048576) throw IOException("Invalid catalog field")
		val bytes=ByteArray(size); readFully(bytes); return String(bytes, Charsets.UTF_8)
	}
	private fun index(raw: File): File = File("${raw.path}.catalog")
	/**
	 * budget runs once before each record; only IOException becomes null, so anything else it
	 * throws propagates.
	 */
	fun read(raw: File, source: SavedSource, budget: () -> Unit): List<Channel>? {
		val file=index(raw); if (!file.exists()) return null
		return try { DataInputStream(BufferedInputStream(GZIPInputStream(file.inputStream()),32768)).use { stream ->
			// The header ties the index to the raw file's size and modification time
			if (stream.readInt()!=MAGIC || stream.readLong()!=raw.length() || stream.readLong()!=raw.lastModified()) return null
			val count=stream.readInt(); if (count !in 0..2000000) throw IOException("Invalid catalog size")
			// Capacity is capped so a large claimed count does not preallocate before records
			// actually parse.
			val output=ArrayList<Channel>(count.coerceAtMost(1024))
			repeat(count) {
				// Each nullable value is preceded by a boolean presence flag, mirroring the write
				// order in write.
				budget(); output += Channel(stream.text(),stream.text(),stream.text(),stream.text(),if(stream.readBoolean()) stream.readDouble() else null,stream.text(),if(stream.readBoolean()) stream.readInt() else null,source.id,source.name,if(stream.readBoolean()) CatchupInfo(stream.text(),stream.text(),stream.readInt()) else null,stream.text(),stream.text(),stream.text(),stream.text(),stream.text(),if(stream.readBoolean()) stream.readInt() else null,if(stream.readBoolean()) stream.readInt() else null,if(stream.readBoolean()) stream.readInt() else null,stream.text(),stream.text())
			}
			// Any trailing byte means a format mismatch, which yields null.
			if (stream.read()!=-1) throw IOException("Unexpected catalog data"); output
		} } catch (e: IOException) { null }
	}
	/**
	 * Writes to a temporary file renamed into place; failures propagate as IOException and the
	 * finally block removes any leftover temp file.
	 */
	fun write(raw: File, items: List<Channel>) {
		val target=index(raw); val temp=File("${target.path}.tmp")
		try { DataOutputStream(BufferedOutputStream(GZIPOutputStream(temp.outputStream()),32768)).use { stream ->
			stream.writeInt(MAGIC); stream.writeLong(raw.length()); stream.writeLong(raw.lastModified()); stream.writeInt(items.size)
			items.forEach { item -> stream.text(item.name); stream.text(item.url); stream.text(item.group); stream.text(item.logo); item.rating.let { stream.writeBoolean(it!=null); it?.let { stream.writeDouble(it) } }; stream.text(item.added); item.channelNumber.let { stream.writeBoolean(it!=null); it?.let { stream.writeInt(it) } }; item.catchup.let { stream.writeBoolean(it!=null); it?.let { stream.text(it.mode); stream.text(it.template); stream.writeInt(it.days) } }; stream.text(item.streamId); stream.text(item.epgId);stream.text(item.contentKind);stream.text(item.seriesId);stream.text(item.parentSeriesUrl);item.providerGroupOrder.let{stream.writeBoolean(it!=null);it?.let(stream::writeInt)};item.seasonNumber.let{stream.writeBoolean(it!=null);it?.let(stream::writeInt)};item.episodeNumber.let{stream.writeBoolean(it!=null);it?.let(stream::writeInt)};stream.text(item.overview);stream.text(item.durationText) }
		}; if (!temp.renameTo(target)) throw IOException("Catalog cache write failed") } finally { temp.delete() }
	}
}
