// Stand-in for Google Gemini's generateContent (https://generativelanguage.googleapis.com,
// /v1beta/models/<model>:generateContent, used by GeminiService). It answers from the prompt it
// gets: for the "ЗАПРОС: " or "ИНГРЕДИЕНТЫ: " line of a recipe prompt, a JSON array of recipes
// made from that query or those ingredients; for the "ТЕКСТ: " of a translation prompt, the text
// transliterated to Latin letters. A request without a key gets 403, as Gemini answers.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal object GeminiStandIn {
    fun handle(request: Request): Reply {
        if (request.query["key"].isNullOrBlank()) {
            return Reply(403, """{"error":{"code":403,"message":"Method doesn't allow unregistered callers.","status":"PERMISSION_DENIED"}}""")
        }
        if (!request.path.endsWith(":generateContent")) return Reply(404, """{"error":{"code":404,"status":"NOT_FOUND"}}""")
        val prompt = Json.parseToJsonElement(request.body).jsonObject.getValue("contents").jsonArray
            .flatMap { it.jsonObject.getValue("parts").jsonArray }
            .joinToString("\n") { it.jsonObject.getValue("text").jsonPrimitive.content }
        val line = { prefix: String -> prompt.lines().firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)?.trim() }
        val ingredients = line("ИНГРЕДИЕНТЫ: ")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
        val query = line("ЗАПРОС: ")
        val answer = when {
            "\nТЕКСТ: " in prompt -> transliterate(prompt.substringAfter("\nТЕКСТ: ").trim())
            ingredients != null -> fenced(listOf(recipe("Блюдо: ${ingredients.joinToString(", ")}", ingredients)))
            // The query itself as a name too, as a model often answers, so the app's merge by name is used.
            query != null -> fenced(listOf(query, "Блюдо: $query").map { recipe(it, query.lowercase().split(" ").filter { w -> w.isNotBlank() }) })
            else -> return Reply(400, """{"error":{"code":400,"message":"Unrecognised prompt","status":"INVALID_ARGUMENT"}}""")
        }
        val part = buildJsonObject { put("text", answer) }
        val candidate = buildJsonObject { put("content", buildJsonObject { put("parts", JsonArray(listOf(part))); put("role", "model") }) }
        return Reply(200, buildJsonObject { put("candidates", JsonArray(listOf(candidate))) }.toString())
    }

    private fun fenced(recipes: List<JsonObject>) = "```json\n${JsonArray(recipes)}\n```"

    /** 100 g of each ingredient, two servings; nutrition per portion follows from the weight. */
    private fun recipe(name: String, ingredients: List<String>) = buildJsonObject {
        val weight = 100.0 * ingredients.size
        put("id", 1)
        put("name", name)
        put("description", "Простое блюдо из: ${ingredients.joinToString(", ")}")
        put("ingredients", JsonArray(ingredients.map { buildJsonObject { put("name", it); put("weight", 100.0); put("unit", "г") } }))
        put("instructions", JsonArray(listOf("Подготовьте: ${ingredients.joinToString(", ")}.", "Смешайте и готовьте 20 минут.", "Подавайте горячим.").map { JsonPrimitive(it) }))
        put("cookingTime", 10 + 10 * ingredients.size)
        put("servings", 2)
        put("category", "HOT_DISHES")
        put("cuisine", "OTHER")
        put("nutritionPer100g", nutrition(1.0))
        put("nutritionPerPortion", nutrition(weight / 2 / 100))
    }

    private fun nutrition(factor: Double) = buildJsonObject {
        put("calories", 120.0 * factor)
        put("proteins", 6.0 * factor)
        put("fats", 5.0 * factor)
        put("carbs", 12.0 * factor)
    }
}
