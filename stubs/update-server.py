#!/usr/bin/env python3
"""Stand-in for the PICii update server, an outside program: serves a folder over HTTPS.

python3 stubs/update-server.py [PORT [FOLDER [nolength]]], from the project root; defaults 8443 and
target/stubs/www. A file FOLDER/picii/NAME is at https://localhost:PORT/picii/NAME, with
Last-Modified and Content-Length from the file (with nolength, none: the reply ends when the
connection closes). First makes what is missing: a self-signed
certificate for localhost and 127.0.0.1 with target/stubs/truststore.p12 (password changeit)
holding it, FOLDER/picii/picii.jar from the stand-in viewer, FOLDER/picii/splash.png.
"""
import functools
import http.server
import os
import shutil
import ssl
import subprocess
import sys
import tempfile

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8443
folder = sys.argv[2] if len(sys.argv) > 2 else "target/stubs/www"
stubs = os.path.dirname(os.path.abspath(__file__))
target = os.path.join(stubs, "..", "target", "stubs")
cert, key = os.path.join(target, "cert.pem"), os.path.join(target, "key.pem")
truststore = os.path.join(target, "truststore.p12")
picii = os.path.join(folder, "picii")
os.makedirs(picii, exist_ok=True)
os.makedirs(target, exist_ok=True)

if not os.path.exists(truststore):
    subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-days", "3650",
                    "-keyout", key, "-out", cert, "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1"], check=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "picii", "-file", cert,
                    "-keystore", truststore, "-storetype", "PKCS12", "-storepass", "changeit"], check=True)
if not os.path.exists(os.path.join(picii, "picii.jar")):
    with tempfile.TemporaryDirectory() as classes:
        subprocess.run(["javac", "-d", classes, os.path.join(stubs, "viewer", "belnolor", "picii", "Pic.java")], check=True)
        subprocess.run(["jar", "cf", os.path.join(picii, "picii.jar"), "-C", classes, "."], check=True)
if not os.path.exists(os.path.join(picii, "splash.png")):
    shutil.copy(os.path.join(stubs, "splash.png"), picii)


class Handler(http.server.SimpleHTTPRequestHandler):
    def send_header(self, name, value):
        if name != "Content-Length" or sys.argv[3:] != ["nolength"]:
            super().send_header(name, value)


httpd = http.server.ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=folder))
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
httpd.socket = context.wrap_socket(httpd.socket, server_side=True)
print(f"Serving {folder} on https://localhost:{port}/", flush=True)
httpd.serve_forever()
