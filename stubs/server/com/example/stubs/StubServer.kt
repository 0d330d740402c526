// Stand-in for the app's servers (every https://*.example host the code names): one small HTTPS
// server on 127.0.0.1:443 for tests and runs. It answers from small data files read on each
// request (first the overlay folder, system property stub.data.overlay, default target/stub-data;
// then stubs/data, system property stub.data.dir), and computes the invoice fields of parser.php
// and leer_factura.php from the posted text. No answer is canned.
//
// Data layout (tab-separated; blank lines and lines starting with # are skipped):
//   ruc.tsv               ruc, razon_social, tipo, condicion, distrito, departamento, actividad
//   users.tsv             usuario, password
//   envios/<usuario>.tsv  id, estado, fecha_fmt
//   files/<name>          served as is at /files/<name>
// A RUC or user row in the overlay wins over one in stubs/data; an envios file or a file in the
// overlay replaces the one in stubs/data.
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.text.Normalizer
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private var started = false

    /**
     * Starts the server once per JVM. Robolectric loads this class again in every test class's
     * sandbox, so a failed bind to :443 is taken to mean that a copy from an earlier class loader
     * is already serving. Its threads are daemons: it serves until the JVM exits.
     */
    @JvmStatic
    @Synchronized
    fun start() {
        if (started) return
        val storePath = System.getProperty("stub.tls.store")
            ?: throw IllegalStateException("system property stub.tls.store (PKCS12 key store) is not set")
        val pass = System.getProperty("stub.tls.pass", "").toCharArray()
        val server = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 64)
        } catch (e: BindException) {
            started = true
            return
        }
        server.httpsConfigurator = HttpsConfigurator(sslContext(File(storePath), pass))
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { exchange -> Routes.handle(exchange) }
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        val starter = Thread { server.start() }
        starter.isDaemon = true
        starter.start()
        starter.join()
        started = true
    }

    /**
     * The key store, key managers and TLS context come from the JDK's own providers only. Under
     * Robolectric, Conscrypt (or BouncyCastle) is put first among the security providers, and the
     * JDK's TLS code would then fail, for good in this JVM, to set up its elliptic-curve groups
     * (InvalidParameterException: unhandled field class ECFieldF2m). So the providers above the
     * JDK's "SUN" are taken out while the context is made and its first engine created (which sets
     * those groups up), and put back in the same places afterwards.
     */
    private fun sslContext(store: File, pass: CharArray): SSLContext {
        val above = Security.getProviders().takeWhile { it.name != "SUN" }
        above.forEach { Security.removeProvider(it.name) }
        try {
            val keyStore = KeyStore.getInstance("PKCS12")
            store.inputStream().use { keyStore.load(it, pass) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(keyStore, pass)
            val ctx = SSLContext.getInstance("TLS", "SunJSSE")
            ctx.init(kmf.keyManagers, null, null)
            ctx.createSSLEngine()
            return ctx
        } finally {
            above.forEachIndexed { i, provider -> Security.insertProviderAt(provider, i + 1) }
        }
    }
}

private class BadRequest(message: String) : Exception(message)

private object Routes {
    fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path ?: "/"
            val get = ex.requestMethod.equals("GET", ignoreCase = true)
            val post = ex.requestMethod.equals("POST", ignoreCase = true)
            when {
                get && path.endsWith("/health") -> reply(ex, 200, mapOf("ok" to true))
                post && path == "/api/parser.php" -> parser(ex)
                post && path == "/api/leer_factura.php" -> leerFactura(ex)
                get && path == "/api/ruc.php" -> ruc(ex)
                get && path == "/api/mis_envios_lista.php" -> envios(ex)
                post && path == "/api/login.php" -> login(ex)
                get && path.startsWith("/files/") -> file(ex, path.removePrefix("/files/"))
                else -> notFound(ex)
            }
        } catch (e: BadRequest) {
            reply(ex, 400, mapOf("ok" to false, "error" to e.message))
        } catch (e: Exception) {
            reply(ex, 500, mapOf("ok" to false, "error" to (e.message ?: e.toString())))
        } finally {
            ex.close()
        }
    }

    private fun parser(ex: HttpExchange) {
        val texto = bodyFields(ex)["texto"].orEmpty()
        if (texto.isBlank()) return reply(ex, 200, mapOf("ok" to false, "error" to "Texto vacío"))
        val f = InvoiceFields(texto)
        reply(ex, 200, mapOf("ok" to true, "data" to linkedMapOf(
            "ruc" to f.ruc, "ruc_cliente" to f.rucCliente, "fecha" to f.fecha,
            "total" to f.total, "subtotal" to f.subtotal, "igv" to f.igv,
            "cliente" to f.cliente, "proveedor" to f.proveedor, "tipo_documento" to f.tipo,
            "numero_comprobante" to f.numero, "descripcion" to f.descripcion, "items" to f.items,
        )))
    }

    private fun leerFactura(ex: HttpExchange) {
        val text = bodyFields(ex)["text"].orEmpty()
        if (text.isBlank()) return reply(ex, 200, mapOf("ok" to false, "error" to "Texto vacío"))
        val f = InvoiceFields(text)
        reply(ex, 200, linkedMapOf(
            "ok" to true, "ruc" to f.ruc, "proveedor" to f.proveedor, "total" to f.total,
            "fecha" to f.fecha, "numero_comprobante" to f.numero, "tipo" to f.tipo,
        ))
    }

    private fun ruc(ex: HttpExchange) {
        val ruc = queryFields(ex)["ruc"].orEmpty().trim()
        val row = if (ruc.isEmpty()) null else Data.row("ruc.tsv", ruc)
        if (row == null) return reply(ex, 200, mapOf("ok" to false, "error" to "RUC no encontrado"))
        val names = listOf("ruc", "razon_social", "tipo", "condicion", "distrito", "departamento", "actividad")
        val out = linkedMapOf<String, Any?>("ok" to true)
        names.forEachIndexed { i, name -> out[name] = row.getOrElse(i) { "" } }
        reply(ex, 200, out)
    }

    private fun envios(ex: HttpExchange) {
        val usuario = queryFields(ex)["usuario"].orEmpty().trim()
        val list = Data.rows(Data.envios(usuario)).map { row ->
            val id = row[0].trim()
            linkedMapOf("id" to (id.toLongOrNull() ?: id), "estado" to row.getOrElse(1) { "" },
                "fecha_fmt" to row.getOrElse(2) { "" })
        }
        reply(ex, 200, mapOf("ok" to true, "envios" to list))
    }

    private fun login(ex: HttpExchange) {
        val fields = bodyFields(ex)
        val usuario = fields["usuario"].orEmpty().trim()
        val password = fields["password"].orEmpty()
        val row = if (usuario.isEmpty()) null else Data.row("users.tsv", usuario)
        if (row != null && row.getOrElse(1) { "" } == password) {
            reply(ex, 200, mapOf("ok" to true, "usuario" to usuario))
        } else {
            reply(ex, 401, mapOf("ok" to false, "error" to "Usuario o contraseña incorrectos"))
        }
    }

    private fun file(ex: HttpExchange, name: String) {
        val found = Data.file(name) ?: return notFound(ex)
        val bytes = found.readBytes()
        val type = when (found.extension.lowercase()) {
            "pdf" -> "application/pdf"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "json" -> "application/json; charset=utf-8"
            "txt" -> "text/plain; charset=utf-8"
            else -> "application/octet-stream"
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun notFound(ex: HttpExchange) = reply(ex, 404, mapOf("ok" to false, "error" to "no encontrado"))

    private fun reply(ex: HttpExchange, code: Int, body: Any) {
        val bytes = Json.write(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun queryFields(ex: HttpExchange) = formFields(ex.requestURI.rawQuery.orEmpty())

    /** The posted fields, from a JSON object or an urlencoded form. */
    private fun bodyFields(ex: HttpExchange): Map<String, String> {
        val body = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty().lowercase()
        val isJson = type.contains("json") || (!type.contains("form") && body.trimStart().startsWith("{"))
        if (!isJson) return formFields(body)
        val parsed = try { Json.read(body) } catch (e: IllegalArgumentException) { throw BadRequest("JSON inválido") }
        val obj = parsed as? Map<*, *> ?: throw BadRequest("JSON inválido")
        return obj.entries.filter { it.value is String || it.value is Number || it.value is Boolean }
            .associate { it.key.toString() to it.value.toString() }
    }

    private fun formFields(s: String): Map<String, String> =
        s.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val eq = pair.indexOf('=')
            val key = if (eq < 0) pair else pair.substring(0, eq)
            val value = if (eq < 0) "" else pair.substring(eq + 1)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}

/** The data folders: the overlay first, then stubs/data. Read again on every request. */
private object Data {
    private fun dirs() = listOf(
        File(System.getProperty("stub.data.overlay", "target/stub-data")),
        File(System.getProperty("stub.data.dir", "stubs/data")),
    )

    /** Names used as file names: no folders, nothing hidden. */
    private fun safe(name: String) =
        name.isNotEmpty() && !name.startsWith(".") && name.none { it == '/' || it == '\\' || it.code < 32 }

    fun rows(file: File?): List<List<String>> {
        if (file == null || !file.isFile) return emptyList()
        return file.readLines(Charsets.UTF_8)
            .filter { it.isNotBlank() && !it.trimStart().startsWith("#") }
            .map { line -> line.split('\t').map { it.trim() } }
    }

    /** The first row whose first column is [key], overlay rows first. */
    fun row(fileName: String, key: String): List<String>? =
        dirs().asSequence().flatMap { rows(File(it, fileName)).asSequence() }.firstOrNull { it[0] == key }

    fun envios(usuario: String): File? =
        if (!safe(usuario)) null else dirs().map { File(it, "envios/$usuario.tsv") }.firstOrNull { it.isFile }

    fun file(name: String): File? =
        if (!safe(name)) null else dirs().map { File(it, "files/$name") }.firstOrNull { it.isFile }
}

/**
 * Invoice fields found in OCR text with simple patterns. The text may keep its lines or come as
 * one line (the app collapses all white space before posting); a field it does not give is "".
 * Patterns run on an upper-case, accent-free copy of the same length; values are cut from the
 * original text.
 */
internal class InvoiceFields(input: String) {
    private val text = Normalizer.normalize(input, Normalizer.Form.NFC).replace("\r\n", "\n").replace('\r', '\n')
    private val folded = String(CharArray(text.length) { i ->
        Normalizer.normalize(text[i].toString(), Normalizer.Form.NFD)[0].uppercaseChar()
    })

    val rucs = Regex("(?<!\\d)\\d{11}(?!\\d)").findAll(folded).map { it.value }.distinct().toList()
    val ruc = rucs.getOrElse(0) { "" }
    val rucCliente = rucs.getOrElse(1) { "" }

    val fecha = Regex("(?<!\\d)(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})(?!\\d)").findAll(folded)
        .map { it.groupValues }
        .firstOrNull { (it[1].toInt() in 1..31) && (it[2].toInt() in 1..12) }
        ?.let { "${it[1].padStart(2, '0')}/${it[2].padStart(2, '0')}/${it[3]}" } ?: ""

    val numero = Regex("(?<![A-Z0-9])([FBET](?=[A-Z0-9]{0,2}\\d)[A-Z0-9]{3})\\s*-\\s*(\\d{1,8})(?!\\d)")
        .find(folded)?.let { "${it.groupValues[1]}-${it.groupValues[2]}" } ?: ""

    val tipo = listOf("FACTURA", "BOLETA")
        .mapNotNull { word -> Regex("(?<![A-Z])$word(?![A-Z])").find(folded)?.let { word to it.range.first } }
        .minByOrNull { it.second }?.first ?: ""

    val total = labelledAmount("(?<![A-Z.])(?:IMPORTE\\s+)?TOTAL(?:\\s+A\\s+PAGAR|\\s+VENTA|\\s+PAGADO)?", last = true)
    val subtotal = labelledAmount(
        "(?<![A-Z])(?:SUB\\s*-?\\s*TOTAL(?:\\s+VENTAS?)?|OP(?:\\.|ERACION(?:ES)?)?\\s*GRAVADAS?|TOTAL\\s+GRAVADO|VALOR\\s+(?:DE\\s+)?VENTA)",
        last = false)
    val igv = labelledAmount("(?<![A-Z])I\\.?\\s?G\\.?\\s?V\\.?(?:\\s*\\(?\\s*18(?:[.,]00)?\\s*%\\s*\\)?)?", last = false)

    val cliente = findCliente()
    val proveedor = findProveedor()

    private val itemParts = findItems()
    val items: List<String> = itemParts.map { it.first }
    val descripcion = itemParts.joinToString(", ") { it.second }

    private fun cut(range: IntRange) = text.substring(range.first, range.last + 1).trim()

    /** The amount right after a label ("TOTAL: S/ 1,180.00"), as 1180.00. */
    private fun labelledAmount(label: String, last: Boolean): String {
        val matches = Regex("$label\\s*[:=]?\\s*(?:S/\\.?|PEN)?\\s*($AMOUNT)(?![\\d%])").findAll(folded).toList()
        val m = (if (last) matches.lastOrNull() else matches.firstOrNull()) ?: return ""
        return normalizeAmount(m.groupValues[1])
    }

    /** Drops the words up to the last label word ("FACTURA ELECTRONICA ACME S.A.C." -> "ACME S.A.C."). */
    private fun stripLabels(start: Int, end: Int): IntRange? {
        var s = start
        Regex("[^ \\t]+").findAll(folded.substring(start, end)).forEach { w ->
            if (w.value.trimEnd(':', ',') in LABEL_WORDS) s = start + w.range.last + 1
        }
        while (s < end && folded[s].isWhitespace()) s++
        return if (s < end) s until end else null
    }

    private fun findCliente(): String {
        val label = Regex("(?<![A-Z])(?:CLIENTE|SENOR\\(ES\\)|SENORES|SENOR|ADQUIRIENTE)[ \\t]*:?[ \\t]*((?:$NAME_WORD[ \\t]*){1,8})")
        for (m in label.findAll(folded)) {
            val group = m.groups[1] ?: continue
            // The name ends before the first label word (RUC, DNI, DIRECCION, ...).
            var end = group.range.first
            for (w in Regex("[^ \\t]+").findAll(group.value)) {
                if (w.value.trimEnd(':', ',') in LABEL_WORDS) break
                end = group.range.first + w.range.last + 1
            }
            if (end > group.range.first) return cut(group.range.first until end).trimEnd(',', ';')
        }
        return ""
    }

    private fun findProveedor(): String {
        // The first company name ending in S.A.C. / S.A. / E.I.R.L. / S.R.L. that is not the client.
        val company = Regex("(?<!\\S)(?:$NAME_WORD[ \\t]+){1,8}$SUFFIX(?=[\\s,;]|$)")
        for (m in company.findAll(folded)) {
            val range = stripLabels(m.range.first, m.range.last + 1) ?: continue
            val before = folded.substring(maxOf(0, range.first - 30), range.first)
            if (Regex("(?:CLIENTE|SENOR\\(ES\\)|SENORES|SENOR|ADQUIRIENTE)\\s*:?\\s*$").containsMatchIn(before)) continue
            return cut(range).trimEnd(',', ';')
        }
        // Otherwise the name just before the first RUC on its line, or the line before it.
        if (ruc.isEmpty()) return ""
        val at = folded.indexOf(ruc)
        val lineStart = folded.lastIndexOf('\n', at - 1) + 1
        val head = folded.substring(lineStart, at)
            .replace(Regex("R\\.?\\s?U\\.?\\s?C\\.?\\s*(?:N[O°º]?\\.?\\s*)?[:=]?\\s*$"), "")
        Regex("(?<!\\S)(?:$NAME_WORD[ \\t]+)*$NAME_WORD[ \\t]*$").find(head)?.let { run ->
            stripLabels(lineStart + run.range.first, lineStart + run.range.last + 1)?.let { return cut(it) }
        }
        if (lineStart == 0) return ""
        val prevStart = folded.lastIndexOf('\n', lineStart - 2) + 1
        val prev = folded.substring(prevStart, lineStart - 1)
        val titled = Regex("(?<![A-Z])(?:FACTURA|BOLETA|RUC|CLIENTE|SENOR|SENORES|ADQUIRIENTE)(?![A-Z])").containsMatchIn(prev)
        return if (!titled && prev.count { it.isLetter() } >= 2) cut(prevStart until lineStart - 1) else ""
    }

    /**
     * Items: a quantity, a description with a letter, then amounts, on one line, between the
     * header ("CANT", "DESCRIPCION", ...) and the first SUBTOTAL/TOTAL/IGV label. Text without
     * lines is read token by token with at most two amounts per item.
     */
    private fun findItems(): List<Pair<String, String>> {
        val header = Regex("(?<![A-Z])(?:DESCRIPCION|CANT(?:IDAD|\\.)?|DETALLE|CONCEPTO)(?![A-Z])").find(folded)
        var start = header?.range?.last?.plus(1) ?: 0
        // Skip the rest of the header: words without digits.
        Regex("\\s*[^\\s\\d]+(?=\\s|$)").let { w ->
            while (true) { val m = w.find(folded, start) ?: break; if (m.range.first != start) break; start = m.range.last + 1 }
        }
        val endLabel = Regex("(?<![A-Z])(?:SUB\\s*-?\\s*TOTAL|OP(?:\\.|ERACION(?:ES)?)?\\s*GRAVAD|(?<![A-Z.])TOTAL(?![A-Z])|I\\.?G\\.?V(?![A-Z]))")
        val end = endLabel.find(folded, start)?.range?.first ?: folded.length
        if (start >= end) return emptyList()
        val oneLine = !text.substring(start, end).trim().contains('\n')
        val tokens = Regex("\\S+").findAll(folded.substring(start, end)).map { m ->
            Token(m.value, start + m.range.first, start + m.range.last + 1,
                folded.substring(0, start + m.range.first).count { it == '\n' })
        }.toList()

        val out = ArrayList<Pair<String, String>>()
        var i = 0
        while (i < tokens.size) {
            val qty = tokens[i]
            val startsLine = oneLine || i == 0 || tokens[i - 1].line != qty.line
            if (!startsLine || !QTY.matches(qty.value)) { i++; continue }
            var j = i + 1
            while (j < tokens.size && tokens[j].line == qty.line && !isAmount(tokens[j].value) &&
                   !tokens[j].value.contains(':') && j - i <= 12) j++
            val description = tokens.subList(i + 1, j)
            var k = j
            while (k < tokens.size && tokens[k].line == qty.line && isAmount(tokens[k].value) &&
                   (!oneLine || k - j < 2)) k++
            val endsLine = oneLine || k == tokens.size || tokens[k].line != qty.line
            if (description.any { t -> t.value.any { it.isLetter() } } && k > j && endsLine) {
                out += cut(qty.from until tokens[k - 1].to).replace(Regex("[ \\t]+"), " ") to
                    cut(description.first().from until description.last().to).replace(Regex("[ \\t]+"), " ")
                i = k
            } else {
                i++
            }
        }
        return out
    }

    private class Token(val value: String, val from: Int, val to: Int, val line: Int)

    private fun isAmount(token: String) = Regex("(?:S/\\.?)?$AMOUNT").matches(token) || token == "S/" || token == "S/."

    companion object {
        const val AMOUNT = "(?<![\\d.,])(?:\\d{1,3}(?:,\\d{3})+\\.\\d{2}|\\d+[.,]\\d{2})"
        const val NAME_WORD = "[A-Z&][A-Z&'.\\-]*"
        const val SUFFIX = "(?:S\\.? ?A\\.? ?C\\.?|S\\.? ?A\\.? ?A\\.?|S\\. ?A\\.|E\\.? ?I\\.? ?R\\.? ?L\\.?|S\\.? ?R\\.? ?L\\.?)"
        val QTY = Regex("\\d{1,4}(?:[.,]\\d{1,3})?")
        val LABEL_WORDS = setOf(
            "RUC", "R.U.C.", "R.U.C", "FACTURA", "BOLETA", "ELECTRONICA", "TICKET", "NOTA", "CLIENTE",
            "SENOR", "SENORES", "SENOR(ES)", "ADQUIRIENTE", "EMISOR", "PROVEEDOR", "RAZON", "SOCIAL",
            "FECHA", "EMISION", "DIRECCION", "DOMICILIO", "FISCAL", "DNI", "VENTA",
        )

        fun normalizeAmount(raw: String): String =
            if (raw.contains('.')) raw.replace(",", "") else raw.replace(',', '.')
    }
}

/** A small JSON writer and reader (the test class path has no JSON library outside Robolectric). */
internal object Json {
    fun write(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is Boolean, is Int, is Long -> sb.append(v.toString())
            is Number -> sb.append(v.toDouble().let { if (it.isFinite()) it.toString() else "null" })
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { i, e -> if (i > 0) sb.append(','); quote(sb, e.key.toString()); sb.append(':'); write(sb, e.value) }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, e -> if (i > 0) sb.append(','); write(sb, e) }
                sb.append(']')
            }
            else -> quote(sb, v.toString())
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' || c == '\u2028' || c == '\u2029' -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    /** Objects become maps, arrays lists, numbers doubles; throws IllegalArgumentException on bad input. */
    fun read(s: String): Any? {
        val r = Reader(s)
        val v = r.value()
        r.skipSpace()
        require(r.pos == s.length) { "trailing characters at ${r.pos}" }
        return v
    }

    private class Reader(val s: String) {
        var pos = 0

        fun skipSpace() { while (pos < s.length && s[pos].isWhitespace()) pos++ }

        private fun expect(c: Char) { require(pos < s.length && s[pos] == c) { "expected '$c' at $pos" }; pos++ }

        fun value(): Any? {
            skipSpace()
            require(pos < s.length) { "unexpected end" }
            return when (s[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> string()
                else -> literal()
            }
        }

        private fun obj(): Map<String, Any?> {
            expect('{')
            val map = LinkedHashMap<String, Any?>()
            skipSpace()
            if (s.getOrNull(pos) == '}') { pos++; return map }
            while (true) {
                skipSpace(); val key = string(); skipSpace(); expect(':')
                map[key] = value(); skipSpace()
                if (s.getOrNull(pos) == ',') pos++ else { expect('}'); return map }
            }
        }

        private fun arr(): List<Any?> {
            expect('[')
            val list = ArrayList<Any?>()
            skipSpace()
            if (s.getOrNull(pos) == ']') { pos++; return list }
            while (true) {
                list.add(value()); skipSpace()
                if (s.getOrNull(pos) == ',') pos++ else { expect(']'); return list }
            }
        }

        private fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                require(pos < s.length) { "unterminated string" }
                val c = s[pos++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        require(pos < s.length) { "unterminated string" }
                        when (val e = s[pos++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                require(pos + 4 <= s.length) { "bad \\u escape" }
                                sb.append(s.substring(pos, pos + 4).toIntOrNull(16)?.toChar() ?: throw IllegalArgumentException("bad \\u escape"))
                                pos += 4
                            }
                            else -> throw IllegalArgumentException("bad escape \\$e")
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun literal(): Any? {
            val start = pos
            while (pos < s.length && s[pos] !in ",:]} \t\r\n") pos++
            return when (val word = s.substring(start, pos)) {
                "true" -> true
                "false" -> false
                "null" -> null
                else -> word.toDoubleOrNull()?.takeIf { Regex("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matches(word) }
                    ?: throw IllegalArgumentException("bad value '$word' at $start")
            }
        }
    }
}
