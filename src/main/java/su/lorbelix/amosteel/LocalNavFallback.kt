/*
 * Builds a fixed, offline navigation menu for a user by matching keywords in their role name and
 * slug. Both strings are joined and lowercased, then checked against keyword groups in a set order
 * to pick one of four menu types. The result pairs that type string with a list of nav items.
 * Non-admin menus are flat lists of page links, while the admin menu nests most pages under
 * groups.
 */
package su.lorbelix.amosteel

object LocalNavFallback {
    /**
     * Either argument may be null. If both are null, no keyword can match and the admin menu is
     * returned.
     */
    fun menuForRole(roleName: String?, roleSlug: String? = null): Pair<String, List<MobileApi.NavItem>> {
        // Joining both fields lets a keyword in either the name or the slug select the menu.
        // Lowercasing makes the matches case-insensitive.
        val raw = listOfNotNull(roleName, roleSlug)
            .joinToString(" ")
            .lowercase()

        // The first branch that matches wins, and matches are plain substring checks. For example,
        // "Оператор ОТК" lowercases to "оператор отк", which contains "отк" and yields "qc", even
        // though "оператор" would also match later. Any role that matches no keyword, including
        // unknown ones, falls through to the full "admin" menu.
        val menuType = when {
            raw.contains("отк") || raw.contains("qc") || raw.contains("quality") || raw.contains("контрол") -> "qc"
            raw.contains("налад") || raw.contains("setup") || raw.contains("serviceman") -> "setupter"
            raw.contains("оператор") || raw.contains("operator") -> "operator"
            else -> "admin"
        }

        // Leaf items always get an empty children list. Only the grouped admin entries below carry
        // children.
        fun item(id: String, title: String, url: String) =
            MobileApi.NavItem(id = id, title = title, url = url, children = emptyList())

        fun child(id: String, title: String, url: String) =
            MobileApi.NavChild(id = id, title = title, url = url)

        // The three role menus share the home, incidents and cabinet entries and differ only in
        // their second link. The admin group entries have a null url and expose their pages only
        // through children.
        val items = when (menuType) {
            "qc" -> listOf(
                item("home", "Главная", "admin/index.php?page=dashboard"),
                item("qc", "ОТК", "admin/index.php?page=planned_qc"),
                item("incidents", "Инциденты", "admin/index.php?page=incidents"),
                item("cabinet", "Кабинет", "admin/index.php?page=profile")
            )
            "setupter" -> listOf(
                item("home", "Главная", "admin/index.php?page=dashboard"),
                item("setup", "Наладка", "admin/index.php?page=shift_setupters"),
                item("incidents", "Инциденты", "admin/index.php?page=incidents"),
                item("cabinet", "Кабинет", "admin/index.php?page=profile")
            )
            "operator" -> listOf(
                item("home", "Главная", "admin/index.php?page=dashboard"),
                item("ops", "Сменное задание", "admin/index.php?page=shift_operators"),
                item("incidents", "Инциденты", "admin/index.php?page=incidents"),
                item("cabinet", "Кабинет", "admin/index.php?page=profile")
            )
            else -> listOf(
                item("home", "Главная", "admin/index.php?page=dashboard"),
                MobileApi.NavItem(
                    id = "planning",
                    title = "Планирование",
                    url = null,
                    children = listOf(
                        child("planned", "Запланировано", "admin/index.php?page=planned"),
                        child("shift_rc", "Сменный план", "admin/index.php?page=shift_rc"),
                        child("shift_setupters", "Сменные наладчики", "admin/index.php?page=shift_setupters"),
                        child("shift_operators", "Сменные операторы", "admin/index.php?page=shift_operators"),
                        child("planned_qc", "ОТК", "admin/index.php?page=planned_qc"),
                        child("planned_history", "История заказов", "admin/index.php?page=planned&status=done")
                    )
                ),
                MobileApi.NavItem(
                    id = "monitoring_group",
                    title = "Мониторинг",
                    url = null,
                    children = listOf(
                        child("monitoring", "Мониторинг", "admin/index.php?page=monitoring"),
                        child("data_export", "Выгрузка данных", "admin/index.php?page=data_export")
                    )
                ),
                MobileApi.NavItem(
                    id = "incidents_group",
                    title = "Инциденты",
                    url = null,
                    children = listOf(
                        child("incidents", "Инциденты", "admin/index.php?page=incidents"),
                        child("incident_categories", "Категории", "admin/index.php?page=incident_categories"),
                        child("incident_reasons", "Причины", "admin/index.php?page=incident_reasons"),
                        child("incident_stats", "Статистика", "admin/index.php?page=incident_stats")
                    )
                ),
                item("cabinet", "Кабинет", "admin/index.php?page=profile")
            )
        }

        // The menu type string is returned next to the items, so callers can see which branch was
        // chosen.
        return menuType to items
    }
}
