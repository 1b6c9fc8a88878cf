/*
 * Turns the vault's encrypt method into a plain string-to-string function through delegation.
 */
package com.velvonor.player.features

private class CredentialEncryptFunction(
    private val vault: AndroidCredentialVault,
) : (String) -> String by vault::encrypt
