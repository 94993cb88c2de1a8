#!/usr/bin/env python3
"""Stand-in for the update server: builds the files the program asks for into OUT/www, then serves them over
HTTPS on 127.0.0.1:PORT with the certificate OUT/server.pem (start.sh makes it). Usage: serve.py OUT PORT.
Served: packs/cubeprog_test/Updater/ (validation path packs/cubeprg_ValidationServer/ is the same tree):
Configs/updaterConfig.json, Configs/cubeprogConfig.json, Linux/Updater.zip (version + Updater program);
packs/cube-finder-db/cube-finder-db.zip (cube-finder-db.db built from fastrom-db.sql).
The versions can be set with the environment variables UPDATER_VERSION (1.1.0) and PRG_VERSION (2.21.0)."""
import functools, hashlib, http.server, json, os, sqlite3, ssl, sys, zipfile

here = os.path.dirname(os.path.abspath(__file__))
out, port = os.path.abspath(sys.argv[1]), int(sys.argv[2])
www = os.path.join(out, 'www')
updater = os.path.join(www, 'packs', 'cubeprog_test', 'Updater')
for d in ('Configs', 'Linux'):
    os.makedirs(os.path.join(updater, d), exist_ok=True)
os.makedirs(os.path.join(www, 'packs', 'cube-finder-db'), exist_ok=True)
if not os.path.lexists(os.path.join(www, 'packs', 'cubeprg_ValidationServer')):
    os.symlink('cubeprog_test', os.path.join(www, 'packs', 'cubeprg_ValidationServer'))

version = os.environ.get('UPDATER_VERSION', '1.1.0')
package = os.path.join(updater, 'Linux', 'Updater.zip')
with zipfile.ZipFile(package, 'w') as z:
    z.writestr('version', version + '\n')
    z.write(os.path.join(here, 'Updater'), 'Updater')
md5 = hashlib.md5(open(package, 'rb').read()).hexdigest()
with open(os.path.join(updater, 'Configs', 'updaterConfig.json'), 'w') as f:
    json.dump({'Version': version, 'Linux': {'Zip': 'Updater.zip', 'Checksum': md5}}, f)
with open(os.path.join(updater, 'Configs', 'cubeprogConfig.json'), 'w') as f:
    json.dump({'Version': os.environ.get('PRG_VERSION', '2.21.0')}, f)

db = os.path.join(out, 'cube-finder-db.db')
if os.path.exists(db):
    os.remove(db)
with sqlite3.connect(db) as c:
    c.executescript(open(os.path.join(here, 'fastrom-db.sql')).read())
with zipfile.ZipFile(os.path.join(www, 'packs', 'cube-finder-db', 'cube-finder-db.zip'), 'w') as z:
    z.write(db, 'cube-finder-db.db')

context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(out, 'server.pem'))
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=www)
server = http.server.ThreadingHTTPServer(('127.0.0.1', port), handler)
server.socket = context.wrap_socket(server.socket, server_side=True)
print('Serving https://127.0.0.1:%d/ from %s' % (port, www), flush=True)
server.serve_forever()
