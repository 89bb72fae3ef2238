package com.calvito.app.nav
import org.junit.Test
class NavSelfTestRunTest { @Test fun runs() { main() } }
