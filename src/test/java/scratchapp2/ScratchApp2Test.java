package scratchapp2;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.user.management.login.LoginRequestVO;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import org.junit.Test;

public class ScratchApp2Test {
	@Test
	public void login() throws Exception {
		String u = "scr" + Long.toString(System.currentTimeMillis(), 36);
		ProgramUnderTest.createUser(u, "Secret-1");
		AMFConnection amf = new AMFConnection();
		SerializationContext ctx = SerializationContext.getSerializationContext();
		ctx.setDeserializationValidator(null);
		amf.connect(ProgramUnderTest.start() + "/messagebroker/amf", ctx);
		LoginRequestVO login = new LoginRequestVO();
		login.setUserName(u);
		login.setPassword("Secret-1");
		try {
			System.out.println("LOGIN " + amf.call("LoginServiceRubix.login", login));
		} catch (ServerStatusException e) {
			System.out.println("SSE " + e + " " + e.getData());
			Object d = e.getData();
			if (d instanceof java.util.Map) {
				Object rc = ((java.util.Map) d).get("rootCause");
				if (rc instanceof Throwable) ((Throwable) rc).printStackTrace(System.out);
			}
		}
	}
}
