/*
 * Account tier, sent to the tunnel as the accountType string extra.
 */
package common

enum class AccountType {
    FREE,
    PAID
}
