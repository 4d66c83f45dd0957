/*
 * The two kinds of request a user can send: issue or suggestion.
 */
package `in`.synoren.myportfolio.ui.preferences

enum class ContactIssueType { Issue, Suggestion }
