package com.cybevex.nvrblinkmobile

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun firstStartShowsTheAddServerFormAndAddingLeadsToSignIn() {
        waitForText("Add server")
        addServer()
        waitForText("Sign in")
    }
}
