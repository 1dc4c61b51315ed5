package br.com.galdavio.guardian.model

/**
 * Text shown for a notification, with the action run when its item is clicked.
 */
class NotificationHome(val text: String , val onClickItem : () -> Unit)
