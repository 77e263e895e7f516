/**
 * Declares the launcher module with its desktop, HTTP, JavaFX and Commons Net dependencies,
 * exporting the launcher package.
 */
module Launcher {
	requires java.desktop;
	requires java.management;
	requires java.naming;
	requires java.prefs;
	requires javafx.swing;
	requires javafx.web;
	requires java.instrument;
	requires java.sql;
	requires java.net.http;
	requires jdk.crypto.ec;
	requires jdk.crypto.cryptoki;
	requires org.apache.commons.net;

	exports dk.belnolor.launcher;
}
