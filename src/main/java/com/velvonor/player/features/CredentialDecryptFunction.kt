/*
 * Turns the vault's decrypt method into a plain string-to-string function through delegation.
 */
package com.velvonor.player.features

private class CredentialDecryptFunction(
    private val vault: AndroidCredentialVault,
) : (String) -> String by vault::decrypt
