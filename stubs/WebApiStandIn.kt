// Stand-in for the project's web API (https://cookbook.example/api, PHP endpoints used by
// RecipeApiService and AuthApiService): recipes and accounts kept in memory, seeded with the
// recipes of stubs/seed_recipes.json, every reply in the {success, message, data} envelope.
// Reset tokens go to StandIns.log in place of an e-mail.
package stubs

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Answers the app's recipe and account endpoints from memory: recipes start from the seed file and
 * each new one gets an id one above the current highest, accounts are keyed by trimmed lowercase
 * e-mail, and each reset token works only once because it is removed when used. Every answer from
 * this object, including the 404 for an unknown endpoint, is the success, message and optional
 * data envelope; get_recipes.php reads the query string, while the other endpoints read a JSON
 * body.
 */
internal object WebApiStandIn {
    private class Account(val id: Int, val name: String, var password: String)

    private val recipes: MutableList<JsonObject> = Json.parseToJsonElement(File("stubs/seed_recipes.json").readText())
        .jsonObject.getValue("recipes").jsonArray.map { it.jsonObject }.toMutableList()
    private val accounts = mutableMapOf<String, Account>()
    private val resetTokens = mutableMapOf<String, String>()

    fun handle(request: Request): Reply {
        val endpoint = request.path.substringAfterLast('/')
        if (endpoint == "get_recipes.php") return getRecipes(request.query)
        val body = Json.parseToJsonElement(request.body).jsonObject
        val field = { name: String -> body[name]?.jsonPrimitive?.content.orEmpty() }
        return when (endpoint) {
            "save_recipe.php" -> {
                val id = (recipes.maxOfOrNull { it.getValue("id").jsonPrimitive.int } ?: 0) + 1
                recipes.add(JsonObject(body + ("id" to JsonPrimitive(id))))
                reply(true, "Рецепт сохранён", buildJsonObject { put("recipe_id", id) })
            }
            "register.php" -> {
                val email = field("email").trim().lowercase()
                if (email in accounts) return reply(false, "Пользователь с таким e-mail уже зарегистрирован")
                val account = Account(accounts.size + 1, field("name"), field("password"))
                accounts[email] = account
                reply(true, "Регистрация прошла успешно", user(account, email))
            }
            "login.php" -> {
                val email = field("email").trim().lowercase()
                val account = accounts[email] ?: return reply(false, "Пользователь с таким e-mail не найден")
                if (account.password != field("password")) return reply(false, "Неверный пароль")
                reply(true, "Вход выполнен", user(account, email))
            }
            "forgot_password.php" -> {
                val email = field("email").trim().lowercase()
                if (email !in accounts) return reply(false, "Пользователь с таким e-mail не найден")
                val token = UUID.randomUUID().toString().replace("-", "")
                resetTokens[token] = email
                StandIns.record("reset token for $email: $token")
                reply(true, "Инструкции по восстановлению пароля отправлены на $email")
            }
            "reset_password.php" -> {
                val email = resetTokens.remove(field("token"))
                    ?: return reply(false, "Ссылка для сброса пароля недействительна или уже использована")
                accounts.getValue(email).password = field("new_password")
                reply(true, "Пароль изменён")
            }
            else -> Reply(404, envelope(false, "Неизвестный адрес: ${request.path}", null))
        }
    }

    /** limit, offset, category, cuisine and search (in name or description) as the app sends them. */
    private fun getRecipes(query: Map<String, String>): Reply {
        val text = { recipe: JsonObject, key: String -> recipe[key]?.jsonPrimitive?.content.orEmpty() }
        val found = recipes.filter { recipe ->
            (query["category"] == null || text(recipe, "category") == query["category"]) &&
                (query["cuisine"] == null || text(recipe, "cuisine") == query["cuisine"]) &&
                (query["search"] == null || listOf("name", "description").any { text(recipe, it).contains(query.getValue("search"), ignoreCase = true) })
        }
        val page = found.drop(query["offset"]?.toIntOrNull() ?: 0).take(query["limit"]?.toIntOrNull() ?: 1000)
        return reply(true, "Найдено рецептов: ${page.size}", JsonArray(page))
    }

    private fun user(account: Account, email: String) = buildJsonObject {
        put("id", account.id)
        put("name", account.name)
        put("email", email)
    }

    private fun reply(success: Boolean, message: String, data: JsonElement? = null) = Reply(200, envelope(success, message, data))

    private fun envelope(success: Boolean, message: String, data: JsonElement?) = buildJsonObject {
        put("success", success)
        put("message", message)
        if (data != null) put("data", data)
    }.toString()
}
