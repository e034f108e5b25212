// Stand-in for OpenAI's image generation (https://api.openai.com/v1/images/generations, used by
// AIService): answers {"created": ..., "data": [{"url": ...}]} with an image URL made from the
// prompt; a request without a Bearer key gets 401, as OpenAI answers.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal object OpenAIStandIn {
    fun handle(request: Request): Reply {
        val key = request.authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        if (key.isNullOrEmpty()) {
            return Reply(401, """{"error":{"message":"You didn't provide an API key.","type":"invalid_request_error"}}""")
        }
        val prompt = Json.parseToJsonElement(request.body).jsonObject.getValue("prompt").jsonPrimitive.content
        val slug = transliterate(prompt).lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(60).trimEnd('-')
        val image = buildJsonObject { put("url", "https://images.example/$slug.png") }
        return Reply(200, buildJsonObject {
            put("created", System.currentTimeMillis() / 1000)
            put("data", JsonArray(listOf(image)))
        }.toString())
    }
}
