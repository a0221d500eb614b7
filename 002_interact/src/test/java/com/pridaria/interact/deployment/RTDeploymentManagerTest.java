/*
 * Feeds byte arrays to RTDeploymentManager.getDeploymentObject and checks either the package it
 * rebuilds or the error code it throws. The input is plain Java serialization of a
 * DeploymentPackage, gzipped or not. For the version case, the serialized stream is altered so
 * that its class descriptor no longer matches the local class.
 */
package com.pridaria.interact.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * Reading a deployment package the way the runtime reads what the design-time side sent:
 * gzip around Java serialization of a DeploymentPackage.
 */
public class RTDeploymentManagerTest {

	private static final long ICID = 7L;

	@Test
	public void readsThePackageTheSenderWrote() throws Exception {
		DepInteractChannel channel = new DepInteractChannel();
		channel.setId(ICID);
		channel.setName("Web site");
		DeploymentPackage sent = new DeploymentPackage();
		sent.setInteractChannel(channel);

		// Passes -1 as the source deployment version and null as the last argument; the error-code
		// test maps -1 to the on-deployment case.
		DeploymentPackage read = RTDeploymentManager.getDeploymentObject(gzip(serialize(sent)), ICID, -1L, null);

		assertNotNull(read);
		assertEquals(ICID, read.getInteractChannel().getId());
		assertEquals("Web site", read.getInteractChannel().getName());
		// Null data yields null rather than an exception.
		assertNull(RTDeploymentManager.getDeploymentObject(null, ICID, -1L, null));
	}

	@Test
	public void unreadableDataGivesTheMatchingErrorCode() throws Exception {
		DeploymentPackage sent = new DeploymentPackage();
		sent.setInteractChannel(new DepInteractChannel());
		byte[] serialized = serialize(sent);

		// not gzip at all
		assertErrorCode(serialized, -1L, InteractErrorCode.BAD_RTDEPLOYMENT_DATA);

		// written by an incompatible model version: while deploying, and when reloading a stored one
		byte[] otherVersion = gzip(changeSerialVersionUID(serialized, DeploymentPackage.class.getName()));
		// The same unreadable data maps to different codes depending on the source version: -1
		// gives the on-deployment code and 1 gives the on-startup code.
		assertErrorCode(otherVersion, -1L, InteractErrorCode.INCOMPATIBLE_DEPLOYMENT_VERSION_ON_DEPLOYMENT);
		assertErrorCode(otherVersion, 1L, InteractErrorCode.INCOMPATIBLE_DEPLOYMENT_VERSION_ON_STARTUP);
	}

	/**
	 * Expects a SystemException carrying exactly the given error code. The fail call throws an
	 * AssertionError, which this catch does not take, so a call that returns normally fails the
	 * test.
	 */
	private static void assertErrorCode(byte[] data, long srcDeploymentVersion, InteractErrorCode expected) {
		try {
			RTDeploymentManager.getDeploymentObject(data, ICID, srcDeploymentVersion, "0.0");
			fail("expected " + expected);
		} catch (SystemException e) {
			assertSame(expected, e.getErrorCodeWithBundle());
		}
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		return bytes.toByteArray();
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(data);
		gz.close();
		return bytes.toByteArray();
	}

	/** Flips the serialVersionUID written after the class name in the stream's class descriptor. */
	private static byte[] changeSerialVersionUID(byte[] serialized, String className) {
		// For a plain ASCII class name like this one, the UTF-8 bytes equal the encoding the
		// stream uses.
		byte[] name = className.getBytes(StandardCharsets.UTF_8);
		// Works on a copy so that the caller's array, which the other checks reuse, stays intact.
		byte[] copy = serialized.clone();
		// Scans for the first place the class name's bytes appear. The loop bound keeps the 8
		// bytes after the name inside the array.
		for (int i = 0; i + name.length + 8 <= copy.length; i++) {
			boolean match = true;
			for (int j = 0; j < name.length && match; j++) {
				match = copy[i + j] == name[j];
			}
			if (match) {
				// In the stream, the class name is followed by the 8-byte big-endian
				// serialVersionUID, so the byte 7 places past the name's end is its lowest byte.
				// Flipping bit 0 changes the id by one, and reading the stream then finds a
				// mismatch with the local class.
				copy[i + name.length + 7] ^= 0x01;
				return copy;
			}
		}
		throw new IllegalArgumentException(className + " not in stream");
	}
}
