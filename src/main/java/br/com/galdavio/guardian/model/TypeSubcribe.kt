package br.com.galdavio.guardian.model

/**
 * FREE carries NONE, while BASIC and PLUS carry MENSAL.
 */
enum class TypeSubcribe {
    NONE,
    MENSAL,
    ANUAL,
}
