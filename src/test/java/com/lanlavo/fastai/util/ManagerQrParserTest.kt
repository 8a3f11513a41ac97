/*
 * Checks that ManagerQrParser reads the JSON form and the pipe-separated FASTORDER form, and that
 * any other text gives null.
 */
package com.lanlavo.fastai.util

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.util.ManagerQrParser.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ManagerQrParserTest {
    @Test
    fun jsonForm() {
        // The IP is trimmed and a blank port falls back to 18701; a numeric port is returned as
        // text.
        assertEquals(Result("10.0.0.5", "18701"), ManagerQrParser.parse(""" {"managerIp":" 10.0.0.5 ","managerPort":""} """))
        assertEquals(Result("10.0.0.5", "9000"), ManagerQrParser.parse("""{"managerIp":"10.0.0.5","managerPort":9000}"""))
        assertNull(ManagerQrParser.parse("""{"managerPort":"9000"}"""))
        assertNull(ManagerQrParser.parse("""{"managerIp":"""))
    }

    @Test
    fun fastOrderFormAndOtherText() {
        // The prefix ignores case, fields are trimmed and anything after the port is ignored;
        // fewer than three fields or a blank IP give null.
        assertEquals(Result("10.0.0.6", "18702"), ManagerQrParser.parse("fastorder| 10.0.0.6 |18702|extra"))
        assertEquals(Result("10.0.0.6", "18701"), ManagerQrParser.parse("FASTORDER|10.0.0.6| "))
        assertNull(ManagerQrParser.parse("FASTORDER|10.0.0.6"))
        assertNull(ManagerQrParser.parse("FASTORDER| |18702"))
        assertNull(ManagerQrParser.parse("http://10.0.0.6:18702"))
        assertNull(ManagerQrParser.parse("   "))
    }
}
