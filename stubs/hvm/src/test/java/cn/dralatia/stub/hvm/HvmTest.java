// Tests of the contract framework (002_cn) on stubs/hvm, the stand-in for the node's Java contract VM.
package cn.dralatia.stub.hvm;

import cn.syvatec.gtc.bc.SBank;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class HvmTest {
    private static final String CN = SBank.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    private static final String TESTS = HvmTest.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    private static final String BEANS = "cn.syvatec.gtc.bc.";

    private Vm vm;
    private String bank;

    @Before
    public void deployBank() throws Exception {
        vm = new Vm();
        bank = vm.deploy(CN, "cn.syvatec.gtc.bc.SBank");
    }

    @Test
    public void bankBeans() throws Exception {
        assertEquals(true, vm.invoke(bank, null, BEANS + "InvokeBank", "id1", "{\"a\":1}"));
        assertEquals("{\"a\":1}", vm.invoke(bank, null, BEANS + "QueryBank", "id1"));
        assertNull(vm.invoke(bank, null, BEANS + "QueryBank", "nope"));
    }

    @Test
    public void bankTransferAndDeposit() throws Exception {
        assertEquals(true, vm.call(bank, null, "transfer", "AAA", "BBB", "10"));
        assertEquals(false, vm.call(bank, null, "transfer", "AAA", "CCC", "999999991"));
        assertEquals(false, vm.call(bank, null, "transfer", "XXX", "CCC", "1"));
        assertEquals(true, vm.call(bank, null, "deposit", "EEE", "5"));
        assertEquals(false, vm.call(bank, null, "deposit", "BBB", "-5"));
        assertEquals(false, vm.call(bank, null, "transfer", "BBB", "AAA", "-10"));
        assertEquals(true, vm.call(bank, null, "transfer", "AAA", "AAA", "10"));
        assertEquals(false, vm.call(bank, null, "transfer", "AAA", "CCC", "999999991"));
    }

    @Test
    public void hyperTable() throws Exception {
        String c = vm.deploy(TESTS, "demo.TableContract");
        vm.call(c, null, "fill");
        assertTrue(vm.events().get(0).contains("\"topics\":[\"filled\",\"rows\"]"));
        assertTrue(vm.events().get(1).contains("put data in method onCommitted()"));
        assertEquals("r1 r2 one false", vm.call(c, null, "rows"));
        assertEquals("the field can not contains @", assertThrows(RuntimeException.class, () -> vm.call(c, null, "put", "a@b")).getMessage());
        assertEquals("the field can not be null or \"\"", assertThrows(RuntimeException.class, () -> vm.call(c, null, "put", "")).getMessage());
    }

    @Test
    public void extraCrossCallAndGuard() throws Exception {
        String c = vm.deploy(TESTS, "demo.TableContract");
        assertEquals("x", vm.call(c, "{\"a\":{\"b\":\"x\"}}", "extra", "a.b"));
        assertEquals(bank + " " + c, vm.call(c, null, "cross", bank));
        assertThrows(SecurityException.class, () -> vm.call(c, null, "steal"));
    }
}
