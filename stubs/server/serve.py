#!/usr/bin/env python3
"""Stand-in for the update server: builds the files the program asks for into OUT/www, then serves them over
HTTPS on 127.0.0.1:PORT with the certificate OUT/server.pem (start.sh makes it). Usage: serve.py OUT PORT [PROXY_PORT].
Served: packs/cubeprog_test/Updater/ (validation path packs/cubeprg_ValidationServer/ is the same tree):
Configs/updaterConfig.json, Configs/cubeprogConfig.json, Linux/Updater.zip (version + Updater program);
packs/cubeprog_test/X-CUBE/: Config/xcubeConfig.json, X-CUBE-RSSE/ and STM32MPUSSP-UTIL/ (package zip with its
Release_Notes.html, changeLog.txt); packs/cube-finder-db/cube-finder-db.zip (cube-finder-db.db from fastrom-db.sql).
With PROXY_PORT, a plain HTTP proxy (CONNECT tunnels) also listens on 127.0.0.1:PROXY_PORT. Requests are logged on stderr.
Environment: UPDATER_VERSION (1.1.0), UPDATER_CHECKSUM (the package's MD5), PRG_VERSION (2.21.0), XCUBE_VERSION (2.1.0)."""
import functools, hashlib, http.server, json, os, select, socket, sqlite3, ssl, sys, threading, zipfile

here = os.path.dirname(os.path.abspath(__file__))
out, port = os.path.abspath(sys.argv[1]), int(sys.argv[2])
www = os.path.join(out, 'www')
pack = os.path.join(www, 'packs', 'cubeprog_test')
updater = os.path.join(pack, 'Updater')
for d in ('Updater/Configs', 'Updater/Linux', 'X-CUBE/Config', 'X-CUBE/X-CUBE-RSSE', 'X-CUBE/STM32MPUSSP-UTIL'):
    os.makedirs(os.path.join(pack, d), exist_ok=True)
os.makedirs(os.path.join(www, 'packs', 'cube-finder-db'), exist_ok=True)
if not os.path.lexists(os.path.join(www, 'packs', 'cubeprg_ValidationServer')):
    os.symlink('cubeprog_test', os.path.join(www, 'packs', 'cubeprg_ValidationServer'))


def md5(path):
    return hashlib.md5(open(path, 'rb').read()).hexdigest()


version = os.environ.get('UPDATER_VERSION', '1.1.0')
package = os.path.join(updater, 'Linux', 'Updater.zip')
with zipfile.ZipFile(package, 'w') as z:
    z.writestr('version', version + '\n')
    z.write(os.path.join(here, 'Updater'), 'Updater')
with open(os.path.join(updater, 'Configs', 'updaterConfig.json'), 'w') as f:
    json.dump({'Version': version, 'Linux': {'Zip': 'Updater.zip', 'Checksum': os.environ.get('UPDATER_CHECKSUM', md5(package))}}, f)
with open(os.path.join(updater, 'Configs', 'cubeprogConfig.json'), 'w') as f:
    json.dump({'Version': os.environ.get('PRG_VERSION', '2.21.0')}, f)

xcube, xversion = {}, os.environ.get('XCUBE_VERSION', '2.1.0')
for name, folder in (('X-CUBE-RSSe', 'X-CUBE-RSSE'), ('STM32MPUSSP-UTIL', 'STM32MPUSSP-UTIL')):
    zipname = os.path.join(pack, 'X-CUBE', folder, name + '.zip')
    with zipfile.ZipFile(zipname, 'w') as z:
        z.writestr('Release_Notes.html', '<html><body><h1>%s v%s</h1></body></html>\n' % (name, xversion))
    with open(os.path.join(pack, 'X-CUBE', folder, 'changeLog.txt'), 'w') as f:
        f.write('%s v%s\n- Stand-in package of the local update server\n' % (name, xversion))
    xcube[folder] = {'Version': xversion, 'Zip': name + '.zip', 'Checksum': md5(zipname)}
with open(os.path.join(pack, 'X-CUBE', 'Config', 'xcubeConfig.json'), 'w') as f:
    json.dump(xcube, f)

db = os.path.join(out, 'cube-finder-db.db')
if os.path.exists(db):
    os.remove(db)
with sqlite3.connect(db) as c:
    c.executescript(open(os.path.join(here, 'fastrom-db.sql')).read())
with zipfile.ZipFile(os.path.join(www, 'packs', 'cube-finder-db', 'cube-finder-db.zip'), 'w') as z:
    z.write(db, 'cube-finder-db.db')


class Proxy(http.server.BaseHTTPRequestHandler):
    """HTTP proxy for HTTPS: tunnels a CONNECT to its host"""

    def do_CONNECT(self):
        host, p = self.path.rsplit(':', 1)
        with socket.create_connection((host, int(p))) as up:
            self.send_response(200)
            self.end_headers()
            ends = [self.connection, up]
            while True:
                for s in select.select(ends, [], [], 30)[0] or [None]:
                    data = s.recv(65536) if s else b''
                    if not data:
                        return
                    (up if s is self.connection else self.connection).sendall(data)


if len(sys.argv) > 3:
    proxy = http.server.ThreadingHTTPServer(('127.0.0.1', int(sys.argv[3])), Proxy)
    threading.Thread(target=proxy.serve_forever, daemon=True).start()
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(out, 'server.pem'))
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=www)
server = http.server.ThreadingHTTPServer(('127.0.0.1', port), handler)
server.socket = context.wrap_socket(server.socket, server_side=True)
print('Serving https://127.0.0.1:%d/ from %s' % (port, www), flush=True)
server.serve_forever()
