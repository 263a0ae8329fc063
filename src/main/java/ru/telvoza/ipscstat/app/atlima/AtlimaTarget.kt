/*
 * Plain Atlima target record; only id is required, the rest default to null.
 */
package ru.telvoza.ipscstat.app.atlima

data class AtlimaTarget(
    val id: Int,
    val image: String? = null,
    val amount: Int? = null,
    val title: String? = null,
    val subtitle: String? = null,
)
