/*
 * Detects the audio container from its leading bytes and pulls out a title, an artist and embedded
 * cover image bytes. ID3v2 tags are walked frame by frame and FLAC files block by block. Ogg data
 * is scanned as text for comment keys and a base64 picture, and anything unrecognised falls back
 * to a byte search for an MP4 cover atom. readPrefix and pathOf supply the bounded input buffer
 * from a local URL. Every parser reports missing fields as null, and cover bytes are returned only
 * when imageOrNull accepts their size and signature.
 */
package com.melderia.player

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URI
import java.nio.file.Paths
import java.util.Base64

/**
 * Reads basic tags and cover art from local audio files. Full tracks can be large, so callers should pass only
 * a leading prefix; cover images are usually embedded before the audio frames.
 */
object EmbeddedMedia {
  /**
   * Four-byte magic values compared against the start of the input buffer or of candidate image
   * data.
   */
  private val FLAC = "fLaC".encodeToByteArray()
  private val OGG = "OggS".encodeToByteArray()
  private val RIFF = "RIFF".encodeToByteArray()
  private val WEBP = "WEBP".encodeToByteArray()

  /**
   * The first bytes choose the parser. If the Ogg text scan finds no title, artist or picture, the
   * MP4 cover search is tried instead, and unrecognised input gets only that search, so its title
   * and artist stay null.
   */
  fun read(bytes: ByteArray): EmbeddedTags =
    when {
      bytes.size >= 3 && bytes[0].toInt() == 'I'.code && bytes[1].toInt() == 'D'.code && bytes[2].toInt() == '3'.code ->
        readId3(bytes)
      bytes.size >= 4 && bytes.copyOfRange(0, 4).contentEquals(FLAC) -> readFlac(bytes)
      bytes.size >= 4 && bytes.copyOfRange(0, 4).contentEquals(OGG) -> readOgg(bytes).let { tags ->
        if (tags.picture != null || tags.title != null || tags.artist != null) tags else EmbeddedTags(null, null, readMp4Cover(bytes))
      }
      else -> EmbeddedTags(null, null, readMp4Cover(bytes))
    }

  /** Filesystem path for a local or absolute media URL, or null. */
  fun pathOf(url: String): String? =
    when {
      // Paths.get on a URI throws for malformed or non-file URIs, and runCatching turns that into
      // null.
      url.startsWith("file:") -> runCatching { Paths.get(URI(url)).toString() }.getOrNull()
      url.startsWith("/") -> url
      // Accepts drive-letter paths such as "C:\music\a.mp3", where index 1 is the colon.
      url.length > 2 && url[1] == ':' -> url
      else -> null
    }

  /** First [maxBytes] from a local file for tag/cover detection. */
  fun readPrefix(url: String, maxBytes: Int = PREFIX_BYTES): ByteArray? {
    val path = pathOf(url) ?: return null
    val file = File(path)
    // A missing, non-regular or empty file yields null, not an empty array.
    if (!file.isFile || file.length() <= 0L) return null
    return FileInputStream(file).use { readPrefix(it, minOf(maxBytes, file.length().toInt())) }
  }

  /**
   * Short reads are allowed: each chunk is appended and subtracted from the budget until it
   * reaches zero or read returns -1 at end of stream. The result can therefore be shorter than
   * maxBytes, and it is empty when maxBytes is zero or negative.
   */
  fun readPrefix(input: InputStream, maxBytes: Int): ByteArray {
    val out = ByteArrayOutputStream(minOf(maxBytes, 64 * 1024))
    val buf = ByteArray(8192)
    var left = maxBytes
    while (left > 0) {
      val n = input.read(buf, 0, minOf(buf.size, left))
      if (n < 0) break
      out.write(buf, 0, n)
      left -= n
    }
    return out.toByteArray()
  }

  /**
   * Header layout: byte 3 is the major version, byte 5 the flags, and bytes 6-9 a synchsafe tag
   * size. end is clamped to the buffer so that a truncated prefix is still parsed up to its last
   * complete frame.
   */
  private fun readId3(bytes: ByteArray): EmbeddedTags {
    if (bytes.size < 10) return EmbeddedTags(null, null, null)
    val version = bytes[3].toInt() and 0xff
    var offset = 10
    val tagSize = synchsafe(bytes, 6)
    val end = minOf(bytes.size, 10 + tagSize)
    // Flag 0x40 marks an extended header. For version 4 the skip is the read size itself, at least
    // 4; for version 3 it is the size plus its own four-byte length field.
    if (version >= 3 && (bytes[5].toInt() and 0x40) != 0 && offset + 4 <= end) {
      val ext = if (version == 4) synchsafe(bytes, offset) else u32(bytes, offset)
      offset += if (version == 4) ext.coerceAtLeast(4) else ext.coerceIn(0, end) + 4
    }

    var title: String? = null
    var artist: String? = null
    var picture: ByteArray? = null

    // Version 2.2 frames use 3-character ids, 3-byte sizes and no flags. Later versions use 4-byte
    // ids, 4-byte sizes and 2 flag bytes, so a v2.3 frame header needs 10 bytes.
    val v2 = version <= 2
    val idLen = if (v2) 3 else 4
    val sizeLen = if (v2) 3 else 4
    val flagsLen = if (v2) 0 else 2

    while (offset + idLen + sizeLen + flagsLen <= end) {
      val id = String(bytes, offset, idLen, Charsets.ISO_8859_1)
      // A zero byte where an id should start means padding, so the walk ends.
      if (id[0] == '\u0000') break
      // Frame ids consist of uppercase ASCII letters and digits only.
      if (id.any { it !in 'A'..'Z' && it !in '0'..'9' }) break
      offset += idLen
      val size =
        if (v2) u24(bytes, offset)
        else if (version >= 4) synchsafe(bytes, offset) else u32(bytes, offset)
      offset += sizeLen
      if (!v2) offset += 2
      // A frame running past end stops the walk, so a frame cut off by the prefix is dropped and
      // is not partially read.
      if (size <= 0 || offset + size > end) break

      val frame = bytes.copyOfRange(offset, offset + size)
      offset += size

      // Only the first frame of each kind is used; later duplicates are ignored.
      when (id) {
        "TIT2", "TT2" -> if (title == null) title = textFrame(frame)
        "TPE1", "TP1" -> if (artist == null) artist = textFrame(frame)
        "APIC", "PIC" -> if (picture == null) picture = if (id == "PIC") picV2(frame) else apic(frame)
      }
    }
    return EmbeddedTags(title, artist, picture)
  }

  /**
   * Byte 0 names the text encoding and the rest is the text, decoded by decodeText; blank results
   * become null.
   */
  private fun textFrame(frame: ByteArray): String? {
    if (frame.isEmpty()) return null
    val encoding = frame[0].toInt() and 0xff
    return decodeText(encoding, frame.copyOfRange(1, frame.size)).trim().takeIf { it.isNotEmpty() }
  }

  /**
   * The layout is encoding byte, zero-terminated MIME type, picture-type byte, description in the
   * frame encoding, then image data. For [0, "image/jpeg", 0, 3, …], the scan stops at the zero at
   * index 11, and +2 lands on the description at 13.
   */
  private fun apic(frame: ByteArray): ByteArray? {
    if (frame.size < 4) return null
    var o = 1
    val encoding = frame[0].toInt() and 0xff
    while (o < frame.size && frame[o].toInt() != 0) o++
    o += 2
    if (o >= frame.size) return null
    o = skipTerminated(frame, o, encoding)
    if (o < 0 || o >= frame.size) return null
    return imageOrNull(frame.copyOfRange(o, frame.size))
  }

  /**
   * A v2.2 PIC frame has an encoding byte, a 3-byte image format and a picture-type byte, so the
   * description starts at index 5.
   */
  private fun picV2(frame: ByteArray): ByteArray? {
    if (frame.size < 6) return null
    val encoding = frame[0].toInt() and 0xff
    var o = 5
    o = skipTerminated(frame, o, encoding)
    if (o < 0 || o >= frame.size) return null
    return imageOrNull(frame.copyOfRange(o, frame.size))
  }

  /**
   * Each metadata block header is one byte, holding the last-block flag in its high bit and the
   * type in the low 7 bits, followed by a 24-bit big-endian length. guard caps the walk at 64
   * blocks.
   */
  private fun readFlac(bytes: ByteArray): EmbeddedTags {
    var offset = 4
    var title: String? = null
    var artist: String? = null
    var picture: ByteArray? = null
    var guard = 0
    while (offset + 4 <= bytes.size && guard++ < 64) {
      val header = bytes[offset].toInt() and 0xff
      val last = (header and 0x80) != 0
      val type = header and 0x7f
      val size = u24(bytes, offset + 1)
      offset += 4
      // A block extending past the prefix ends the walk with whatever has been found so far.
      if (size < 0 || offset + size > bytes.size) break
      val block = bytes.copyOfRange(offset, offset + size)
      offset += size
      when (type) {
        4 -> { // VORBIS_COMMENT
          val tags = vorbisComments(block)
          if (title == null) title = tags.title
          if (artist == null) artist = tags.artist
        }
        6 -> if (picture == null) picture = pictureBlock(block)
      }
      if (last) break
    }
    return EmbeddedTags(title, artist, picture)
  }

  /**
   * Treats the whole buffer as Latin-1 text instead of parsing Ogg pages. It takes the first
   * all-uppercase key match, then the all-lowercase one, and a value runs up to a NUL byte or a
   * newline.
   */
  private fun readOgg(bytes: ByteArray): EmbeddedTags {
    val marker = "METADATA_BLOCK_PICTURE=".encodeToByteArray()
    val ascii = runCatching { String(bytes, Charsets.ISO_8859_1) }.getOrNull() ?: return EmbeddedTags(null, null, null)
    var title: String? = null
    var artist: String? = null
    for (key in listOf("TITLE=", "title=")) {
      val at = ascii.indexOf(key)
      if (at >= 0) {
        title = ascii.substring(at + key.length).substringBefore('\u0000').substringBefore('\n').trim().takeIf { it.isNotEmpty() }
        if (title != null) break
      }
    }
    for (key in listOf("ARTIST=", "artist=")) {
      val at = ascii.indexOf(key)
      if (at >= 0) {
        artist = ascii.substring(at + key.length).substringBefore('\u0000').substringBefore('\n').trim().takeIf { it.isNotEmpty() }
        if (artist != null) break
      }
    }
    val at = ascii.indexOf(String(marker, Charsets.ISO_8859_1))
    if (at < 0) return EmbeddedTags(title, artist, null)
    // The base64 payload is taken character by character while the characters fit the accepted
    // set. A decode failure keeps the text tags and drops only the picture.
    val b64 = ascii.substring(at + marker.size).takeWhile { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' }
    val decoded = runCatching { Base64.getDecoder().decode(b64) }.getOrNull() ?: return EmbeddedTags(title, artist, null)
    return EmbeddedTags(title, artist, pictureBlock(decoded))
  }

  /**
   * The fields are little-endian: vendor length, vendor string, comment count, then
   * length-prefixed UTF-8 "KEY=value" entries. Keys are compared lowercased, "albumartist" also
   * fills artist, and at most 64 entries are read.
   */
  private fun vorbisComments(block: ByteArray): EmbeddedTags {
    if (block.size < 8) return EmbeddedTags(null, null, null)
    var o = 0
    val vendor = u32le(block, o)
    if (vendor < 0 || vendor > block.size) return EmbeddedTags(null, null, null)
    o += 4 + vendor
    if (o + 4 > block.size) return EmbeddedTags(null, null, null)
    val count = u32le(block, o)
    o += 4
    var title: String? = null
    var artist: String? = null
    for (n in 0 until minOf(count, 64)) {
      if (o + 4 > block.size) break
      val len = u32le(block, o)
      o += 4
      if (len < 0 || o + len > block.size) break
      val comment = String(block, o, len, Charsets.UTF_8)
      o += len
      val eq = comment.indexOf('=')
      if (eq <= 0) continue
      val key = comment.substring(0, eq).lowercase()
      val value = comment.substring(eq + 1).trim()
      if (value.isEmpty()) continue
      if (key == "title" && title == null) title = value
      if ((key == "artist" || key == "albumartist") && artist == null) artist = value
    }
    return EmbeddedTags(title, artist, null)
  }

  /**
   * The fields are big-endian: picture type, MIME length and MIME, description length and
   * description, 16 bytes of dimensions and colour data, then data length and data. With mimeLen
   * 10, o becomes 4+4+10 = 18.
   */
  private fun pictureBlock(block: ByteArray): ByteArray? {
    if (block.size < 32) return null
    var o = 4
    val mimeLen = u32(block, o)
    o += 4 + mimeLen
    if (mimeLen < 0 || o + 4 > block.size) return null
    val descLen = u32(block, o)
    o += 4 + descLen + 16
    if (descLen < 0 || o + 4 > block.size) return null
    val dataLen = u32(block, o)
    o += 4
    if (dataLen < 32 || o + dataLen > block.size) return null
    return imageOrNull(block.copyOfRange(o, o + dataLen))
  }

  /** Minimal MP4 / M4A `covr` atom reader (best-effort). */
  private fun readMp4Cover(bytes: ByteArray): ByteArray? {
    val needle = "covr".encodeToByteArray()
    var from = 0
    // Each "covr" hit needs a "data" tag within 64 bytes after it. The atom size is read from the
    // 4 bytes before "data", and a failed candidate moves the search past it.
    while (from < bytes.size - 16) {
      val at = indexOf(bytes, needle, from) ?: return null
      val dataAt = indexOf(bytes, "data".encodeToByteArray(), at) ?: return null
      if (dataAt < 4 || dataAt - at > 64) {
        from = at + 4
        continue
      }
      val atomStart = dataAt - 4
      val atomSize = u32(bytes, atomStart)
      // The atom must be at least 16 bytes and lie entirely inside the buffer, otherwise it is
      // skipped.
      if (atomSize < 16 || atomStart + atomSize > bytes.size) {
        from = dataAt + 4
        continue
      }
      val payloadStart = dataAt + 4
      val end = atomStart + atomSize
      // Probe the first bytes after "data" for an image signature.
      var o = payloadStart
      // Probes the 21 start offsets from dataAt+4 to dataAt+24, so header fields between the tag
      // and the image do not hide the signature.
      while (o + 32 <= end && o <= dataAt + 24) {
        val img = imageOrNull(bytes.copyOfRange(o, end))
        if (img != null) return img
        o++
      }
      from = dataAt + 4
    }
    return null
  }

  /**
   * The size must be between 32 and 2,000,000 bytes. The 32-byte minimum also keeps the index
   * reads below in range. Accepted signatures are JPEG, PNG and RIFF with WEBP at bytes 8-11.
   */
  private fun imageOrNull(data: ByteArray): ByteArray? {
    if (data.size < 32 || data.size > 2_000_000) return null
    val jpeg = data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() && data[2] == 0xFF.toByte()
    val png = data[0] == 0x89.toByte() && data[1] == 0x50.toByte() && data[2] == 0x4E.toByte() && data[3] == 0x47.toByte()
    val riff = data.size > 12 && data.copyOfRange(0, 4).contentEquals(RIFF) && data.copyOfRange(8, 12).contentEquals(WEBP)
    return if (jpeg || png || riff) data else null
  }

  /**
   * Returns the index just past the terminator, or -1 if there is none. Encodings 1 and 2 are
   * UTF-16 and need an aligned two-byte zero, stepping two bytes at a time from start.
   */
  private fun skipTerminated(frame: ByteArray, start: Int, encoding: Int): Int {
    var i = start
    when (encoding) {
      1, 2 -> {
        while (i + 1 < frame.size) {
          if (frame[i].toInt() == 0 && frame[i + 1].toInt() == 0) return i + 2
          i += 2
        }
      }
      else -> {
        while (i < frame.size) {
          if (frame[i].toInt() == 0) return i + 1
          i++
        }
      }
    }
    return -1
  }

  /**
   * Encoding 1 is UTF-16 with a byte-order mark, 2 is big-endian UTF-16, and any other value is
   * decoded as UTF-8. Leading and trailing NULs and spaces are trimmed.
   */
  private fun decodeText(encoding: Int, data: ByteArray): String =
    when (encoding) {
      0 -> String(data, Charsets.ISO_8859_1)
      1 -> String(data, Charsets.UTF_16)
      2 -> String(data, Charsets.UTF_16BE)
      else -> String(data, Charsets.UTF_8)
    }.trim('\u0000', ' ')

  /**
   * A linear scan that returns null rather than -1 on no match; an empty range results when the
   * needle is longer than what remains.
   */
  private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int? {
    if (needle.isEmpty() || from >= haystack.size) return null
    outer@ for (i in from..(haystack.size - needle.size)) {
      for (j in needle.indices) {
        if (haystack[i + j] != needle[j]) continue@outer
      }
      return i
    }
    return null
  }

  /**
   * Uses 7 bits per byte for a 28-bit value, so 00 00 02 01 gives 2·128 + 1 = 257. It returns 0
   * when fewer than 4 bytes remain.
   */
  private fun synchsafe(bytes: ByteArray, offset: Int): Int {
    if (offset + 4 > bytes.size) return 0
    return ((bytes[offset].toInt() and 0x7f) shl 21) or
      ((bytes[offset + 1].toInt() and 0x7f) shl 14) or
      ((bytes[offset + 2].toInt() and 0x7f) shl 7) or
      (bytes[offset + 3].toInt() and 0x7f)
  }

  /**
   * Big-endian; it returns -1 when short. Values of 2^31 or more also come out negative, which the
   * callers' negative-size checks reject.
   */
  private fun u32(bytes: ByteArray, offset: Int): Int {
    if (offset + 4 > bytes.size) return -1
    return ((bytes[offset].toInt() and 0xff) shl 24) or
      ((bytes[offset + 1].toInt() and 0xff) shl 16) or
      ((bytes[offset + 2].toInt() and 0xff) shl 8) or
      (bytes[offset + 3].toInt() and 0xff)
  }

  /**
   * The little-endian counterpart of u32, used for Vorbis comment lengths.
   */
  private fun u32le(bytes: ByteArray, offset: Int): Int {
    if (offset + 4 > bytes.size) return -1
    return (bytes[offset].toInt() and 0xff) or
      ((bytes[offset + 1].toInt() and 0xff) shl 8) or
      ((bytes[offset + 2].toInt() and 0xff) shl 16) or
      ((bytes[offset + 3].toInt() and 0xff) shl 24)
  }

  /**
   * A 24-bit big-endian value, or -1 when fewer than 3 bytes remain.
   */
  private fun u24(bytes: ByteArray, offset: Int): Int {
    if (offset + 3 > bytes.size) return -1
    return ((bytes[offset].toInt() and 0xff) shl 16) or
      ((bytes[offset + 1].toInt() and 0xff) shl 8) or
      (bytes[offset + 2].toInt() and 0xff)
  }

  /** Max bytes to scan from local files (covers + tags only). */
  const val PREFIX_BYTES = 2_000_000
}
