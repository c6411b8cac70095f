/*
 * Turns raw rule text into a RuleSet by scanning it line by line. Text after '#' is dropped, a '>'
 * header opens a block that becomes current, and semicolon-terminated deny, allow and ratelimit
 * statements attach to the current block. Ratelimit statements that come before any header go to a
 * global list, while access statements there are rejected. Any syntax error throws
 * IllegalArgumentException carrying the line number. parse reads the text and the two lists that
 * the single-String constructor sets up, then copies each mutable block into a RuleBlock.
 */
package app.openapi

import android.util.Log
import app.util4.ByteUtils

/**
 * 로컬 raw 문자열 → [RuleSet] 파서.
 * - 줄 단위, '#' 주석.
 * - 블록: "> name pkg=... signature=... [env=...] [type=...]"
 * - access 규칙: "deny" / "allow" + "<target>" 또는 "<target>(k=v,...)".
 * - rate 규칙: "ratelimit" + "<target> <seconds>".
 * - 문은 세미콜론(';')으로 끝난다.
 */
class RuleParser() {
    private var raw: String? = null
    private var blocks: ArrayList<MutableRuleBlock>? = null
    private var globalRateRules: ArrayList<RateRule>? = null
    /**
     * Stays null until the first '>' header, and each later header replaces it, so a statement
     * belongs to the nearest header above it.
     */
    private var currentBlock: MutableRuleBlock? = null
    private var linkAddressClass: Class<*>? = null
    private var linkAddressError: Any? = null
    private var owner: Any? = null

    constructor(raw: String) : this() {
        this.raw = raw
        blocks = ArrayList()
        globalRateRules = ArrayList()
    }

    constructor(linkAddressClass: Class<*>?, owner: Any?, raw: String?, linkAddressError: String?) : this() {
        this.linkAddressClass = linkAddressClass
        this.owner = owner
        this.raw = raw
        this.linkAddressError = linkAddressError
    }

    companion object {

        /**
         * The Nothing return type lets callers use it after ?: and as an if branch. For example,
         * it throws "openapi.rules:12 missing target".
         */
        private fun fail(lineNo: Int, message: String): Nothing {
            throw IllegalArgumentException("openapi.rules:$lineNo $message")
        }

        fun logConstructors(c: Class<*>) {
            Log.e("ConstructorCache", "-------------------------------------------------\n for $c")
            c.declaredConstructors.forEach { constructor ->
                Log.e("ConstructorCache", " - $constructor")
            }
        }

    }

    /**
     * Takes either a bare target or target(k=v,...). For example, "x(a=1, b=2)" gives target x
     * with conditions {a=1, b=2}, and "x()" gives no conditions. A repeated key keeps its last
     * value.
     */
    private fun addAccessRule(action: AccessAction, s: String, lineNo: Int) {
        val block = currentBlock ?: fail(lineNo, "$action must be inside a block")
        if (s.isEmpty())
            fail(lineNo, "missing target")

        val openParen = s.indexOf('(')
        val (target, conditions) = if (openParen < 0) {
            ByteUtils.parseRuleTarget(lineNo, s) to emptyMap<String, String>()
        } else {
            if (!s.endsWith(")")) fail(lineNo, "bad condition syntax")
            val targetRaw = s.substring(0, openParen)
            val condRaw   = s.substring(openParen + 1, s.length - 1)
            val map = linkedMapOf<String, String>()
            if (condRaw.isNotBlank()) {
                condRaw.split(',').forEach { kv ->
                    val part = kv.trim()
                    val eq   = part.indexOf('=')
                    // eq <= 0 rejects a missing '=' or an empty key, and eq == lastIndex rejects
                    // an empty value such as "a=".
                    if (eq <= 0 || eq == part.lastIndex)
                        fail(lineNo, "bad condition: $part")
                    val key = part.substring(0, eq)
                    val value = part.substring(eq + 1)
                    map[key] = value
                }
            }
            ByteUtils.parseRuleTarget(lineNo, targetRaw) to map
        }
        block.accessRules += AccessRule(action, target, conditions, lineNo)
    }

    // android.net.LinkAddress 클래스를 한 번만 조회해 둔다.
    private fun getLinkAddressClass(): Class<*>? {
        linkAddressClass?.let { return it }
        synchronized(this) {
            if (linkAddressClass == null) {
                try {
                    linkAddressClass = Class.forName("android.net.LinkAddress")
                } catch (e: ClassNotFoundException) {
                    linkAddressError = RuntimeException(e)
                }
            }
        }
        return linkAddressClass
    }


    fun parse(): RuleSet {
        val blocks = blocks!!
        val globalRateRules = globalRateRules!!
        val lines = raw!!.lines()
        for ((idx0, rawLine) in lines.withIndex()) {
            val lineNo   = idx0 + 1
            // Passing rawLine as the default keeps the whole line when it has no '#'. A '#'
            // anywhere, even inside a value, starts a comment.
            val line     = rawLine.substringBefore('#', rawLine).trim()
            if (line.isEmpty()) continue

            // 블록 헤더: > name pkg=... signature=...
            if (line.startsWith(">")) {
                val body  = line.removePrefix(">").trim()
                // Because tokens split on runs of whitespace, values cannot contain spaces. Each
                // token after the name must be key=value with both sides non-empty, and a repeated
                // key keeps its last value.
                val parts = body.split(Regex("\\s+")).filter { it.isNotEmpty() }
                if (parts.isEmpty()) fail(lineNo, "missing block name")

                val name = parts[0]
                val attrs = linkedMapOf<String, String>()
                for (p in parts.drop(1)) {
                    val eq = p.indexOf('=')
                    if (eq <= 0 || eq == p.lastIndex) fail(lineNo, "bad attribute: $p")
                    attrs[p.substring(0, eq)] = p.substring(eq + 1)
                }

                // pkg and signature are required, and the signature is stored as returned by
                // AccessController.trimSignatureText. env and type are optional and stay null when
                // absent.
                val pkg0 = attrs["pkg"] ?: fail(lineNo, "missing pkg")
                val signature  = attrs["signature"] ?: fail(lineNo, "missing signature")
                val signature0 = AccessController.trimSignatureText(signature)

                val env  = attrs["env"]
                val type = attrs["type"]

                val b = MutableRuleBlock(name, pkg0, signature0, env, type, lineNo)
                blocks += b
                // Blocks are never closed explicitly, so every statement up to the next header
                // lands in this block.
                currentBlock = b
                continue
            }

            // statement must end with ';'
            if (line.endsWith(";") == false)
                fail(lineNo, "statement must end with ';'")

            // cmd is the text before the first space and body is everything after it. For example,
            // "deny;" gives an empty body, which addAccessRule then rejects.
            val stmt = line.substring(0, (line.length - 1).coerceAtLeast(0)).trim()
            val cmd = stmt.substringBefore(' ', stmt)
            val body = stmt.substringAfter(' ', "").trim()

            when (cmd) {
                "deny"  -> addAccessRule(AccessAction.DENY, body, lineNo)
                "allow" -> addAccessRule(AccessAction.ALLOW, body, lineNo)
                "ratelimit" -> {
                    // Exactly two tokens are accepted, the target and a whole number of seconds.
                    // For example, "ratelimit foo 30;" gives 30, while "30s" or a third token
                    // fails.
                    val tokens = body.split(Regex("\\s+")).filter { it.isNotEmpty() }
                    if (tokens.size != 2)
                        fail(lineNo, "ratelimit format: ratelimit <target> <seconds>;")
                    val target = ByteUtils.parseRuleTarget(lineNo, tokens[0])
                    val sec    = tokens[1].toLongOrNull() ?: fail(lineNo, "bad ratelimit seconds: ${tokens[1]}")
                    val rule   = RateRule(target, sec, lineNo)
                    val b      = currentBlock
                    if (b == null) {
                        globalRateRules += rule
                    } else {
                        b.rateRules += rule
                    }
                }
                else -> fail(lineNo, "unknown command: $cmd")
            }
        }

        // Each RuleBlock gets fresh copies of its block's rule lists, so the result does not share
        // lists with the parser's mutable blocks.
        val frozen = ArrayList<RuleBlock>(blocks.size)
        for (mb in blocks) {
            frozen += RuleBlock(
                name       = mb.name,
                pkg        = mb.pkg,
                signature  = mb.signature,
                env        = mb.env,
                type       = mb.type,
                accessRules= ArrayList(mb.accessRules),
                rateRules  = ArrayList(mb.rateRules),
                lineNo     = mb.lineNo
            )
        }
        return RuleSet(globalRateRules, frozen)
    }
}
