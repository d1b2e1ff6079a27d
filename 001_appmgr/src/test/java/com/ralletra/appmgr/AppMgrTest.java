package com.ralletra.appmgr;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class AppMgrTest {

    @Test
    public void usageIsPrintedForQuestionMark() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            AppMgr.main(new String[] {"/?"});
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        assertTrue(text, text.startsWith("options:/?\nmovePackage:\n"));
        assertTrue(text, text.contains("2:手机SD卡"));
    }
}
