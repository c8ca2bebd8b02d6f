#!/usr/bin/env python3
"""A stand-in for the imaging cloud, not the vendor's service.

It plays the origin site, the services host and the storage host that the Personal Accelerator
calls, with only the endpoints the program calls, for running and testing it on this machine.
Its state comes from a JSON file (stubs/cloud.json); files under a folder (stubs/www) are served
by their path. HTTPS and plain HTTP are served on one port; each request is printed as one line.

    python3 stubs/cloud.py [--port 8443] [--data stubs/cloud.json] [--www stubs/www]
"""
import argparse
import io
import json
import os
import re
import socket
import ssl
import tarfile
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
OVERLAY_FRAME = '1610625024'
STORAGE = re.compile(r'^/api/v3/storage/study/([^/]+)/([^/]+)/(.+)$')
DETAILS = ('attribute', 'json', 'gsps')


class HttpError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def frame_data(study, image_id, version, frame, image_type, depth):
    """The bytes of one frame, derived from what was asked, so that each answer can be checked."""
    return ('frame %s %s %s %s %s %s\n' % (study['study_uid'], image_id, version, frame, image_type, depth)).encode()


def attribute_value(image, tag):
    for attr in image.get('attribute', {}).get('attr', []):
        if attr.get('tag') == tag:
            return attr.get('value')
    return None


class Cloud:
    def __init__(self, data, www):
        with open(data, encoding='utf-8') as f:
            self.state = json.load(f)
        self.www = os.path.abspath(www)
        self.lock = threading.Lock()

    # --- origin site

    def find_node(self, node_uuid, serial):
        for acc in self.state['accelerators']:
            for node in acc['nodes']:
                if node['uuid'] == node_uuid and node['serial'] == serial:
                    return node
        return None

    def accelerator_get(self, q, host):
        for acc in self.state['accelerators']:
            if acc['uuid'] == q.get('uuid'):
                if acc['serial'] != q.get('serial_no'):
                    raise HttpError(403, 'wrong serial')
                return {'nodes': [{'uuid': n['uuid'], 'serial_no': n['serial']} for n in acc['nodes']]}
        raise HttpError(404, 'unknown accelerator')

    def node_ping(self, q, host):
        node = self.find_node(q.get('uuid'), q.get('serial_no'))
        if node is None:
            raise HttpError(403, 'unknown node')
        with self.lock:
            jobs, node['jobs'] = node.get('jobs', []), []
        for job in jobs:
            job.setdefault('fqdn', host)
        return {'jobs': jobs}

    def node_deliver(self, q, host):
        if self.find_node(q.get('uuid'), q.get('serial_no')) is None:
            raise HttpError(403, 'unknown node')
        with self.lock:
            self.state.setdefault('delivered', []).append({'job_id': q.get('job_id'), 'status': q.get('status')})
        print('DELIVER job_id=%s status=%s' % (q.get('job_id'), q.get('status')), flush=True)
        return {'status': 'ok'}

    # --- services

    def session(self, q, sid_header):
        sid = q.get('sid') or sid_header
        if sid not in self.state['sessions']:
            raise HttpError(401, 'unknown session')
        return self.state['sessions'][sid]

    def find_study(self, uid, namespace):
        for study in self.state['studies']:
            if study['study_uid'] == uid and study['storage_namespace'] == namespace:
                return study
        raise HttpError(404, 'unknown study')

    def study_get(self, q, sid_header):
        if self.find_node(q.get('node_id'), q.get('serial_no')) is None:
            self.session(q, sid_header)
        study = self.find_study(q.get('study_uid'), q.get('storage_namespace'))
        return {k: study[k] for k in ('uuid', 'study_uid', 'storage_namespace', 'phi_namespace')}

    def services(self, path, q, sid_header):
        if path == '/api/v3/study/get':
            return self.study_get(q, sid_header)
        session = self.session(q, sid_header)
        if path == '/api/v3/session/permissions':
            return session['permissions']
        if path == '/api/v3/session/user':
            return session['user']
        if path == '/api/v3/setting/get':
            if q.get('key') not in session['settings']:
                return b''  # a setting that was never set has an empty body
            return session['settings'][q['key']]
        if path == '/api/v3/terminology/tags':
            return session['terminology'].get(q.get('language') or 'en', session['terminology']['en'])
        m = re.match(r'^/api/v3/(annotation|keyimage)/(add|list)$', path)
        if m:
            study = self.find_study(q.get('study_uid'), q.get('storage_namespace'))
            with self.lock:
                items = study.setdefault(m.group(1), [])
                if m.group(2) == 'add':
                    items.append({k: v for k, v in q.items() if k not in ('sid', 'pacc', 'paccver')})
                return {m.group(1): items}
        raise HttpError(404, 'unknown service')

    # --- storage

    def find_image(self, study, image_id):
        for series in study['schema']['series']:
            for image in series.get('images', []):
                if image['id'] == image_id:
                    return series, image
        raise HttpError(404, 'unknown image')

    def storage(self, method, namespace, uid, rest, q, body):
        study = self.find_study(uid, namespace)
        if method == 'POST' and rest == 'capture':
            return self.capture(study, body)
        if method == 'DELETE':
            m = re.match(r'^image/([^/]+)', rest)
            if not m:
                raise HttpError(404, 'nothing to delete')
            series, image = self.find_image(study, m.group(1))
            with self.lock:
                series['images'].remove(image)
            return {'deleted': image['id']}
        if q.get('phi_namespace') != study['phi_namespace']:
            raise HttpError(403, 'wrong phi namespace')
        if rest in ('tag', 'phi'):
            return study[rest]
        if rest == 'schema':
            return {'series': [dict(s, **({'images': [{k: v for k, v in i.items() if k not in DETAILS} for i in s['images']]}
                                          if 'images' in s else {})) for s in study['schema']['series']]}
        m = re.match(r'^image/([^/]+)/version/([^/]+)/(.+)$', rest)
        if not m:
            raise HttpError(404, 'unknown storage path')
        series, image = self.find_image(study, m.group(1))
        if image['version'] != m.group(2):
            raise HttpError(404, 'unknown version')
        detail = m.group(3)
        if detail in DETAILS:
            if detail not in image:
                raise HttpError(404, 'no ' + detail)
            return image[detail]
        m = re.match(r'^frame/([^/]+)/(thumbnail|diagnostic)$', detail)
        if not m:
            raise HttpError(404, 'unknown image path')
        frame, image_type, depth = m.group(1), m.group(2), q.get('depth', '8')
        bits = int(attribute_value(image, '(0028,0101)') or 8)
        if depth not in ('8', '16') or (depth == '16' and bits <= 8):
            raise HttpError(400, 'depth %s not available' % depth)
        if frame == 'all':
            out = io.BytesIO()
            with tarfile.open(fileobj=out, mode='w') as tar:
                for index in range(image['frame_count']):
                    data = frame_data(study, image['id'], image['version'], index, image_type, depth)
                    info = tarfile.TarInfo(str(index))
                    info.size = len(data)
                    tar.addfile(info, io.BytesIO(data))
            return out.getvalue()
        if frame == OVERLAY_FRAME:
            if attribute_value(image, '(6000,3000)') != '1':
                raise HttpError(404, 'no overlay')
        elif not frame.isdigit() or int(frame) >= image['frame_count']:
            raise HttpError(404, 'unknown frame')
        return frame_data(study, image['id'], image['version'], frame, image_type, depth)

    def capture(self, study, body):
        request = json.loads(body or b'{}')
        with self.lock:
            ids = [int(i['id']) for s in study['schema']['series'] for i in s.get('images', []) if i['id'].isdigit()]
            image = {'id': str(max(ids + [0]) + 1), 'version': '1', 'frame_count': 1,
                     'attribute': {'attr': [{'tag': '(0028,0101)', 'value': '8'}]}, 'capture': request}
            study['schema']['series'].append({'modality': 'OT', 'images': [image]})
        return {'image_id': image['id']}

    # --- files

    def file(self, path):
        name = os.path.abspath(os.path.join(self.www, path.lstrip('/')))
        if not name.startswith(self.www + os.sep) or not os.path.isfile(name):
            raise HttpError(404, 'not found')
        with open(name, 'rb') as f:
            return f.read()


class Handler(BaseHTTPRequestHandler):
    server_version = 'CloudStandIn/1.0'

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer()

    def do_DELETE(self):
        self.answer()

    def answer(self):
        cloud = self.server.cloud
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = self.headers.get('Host', 'localhost')
        sid_header = self.headers.get('X-AmbraHealth-SID')
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length) if length else b''
        headers = {}
        try:
            storage = STORAGE.match(url.path)
            if storage:
                result = cloud.storage(self.command, storage.group(1), storage.group(2), storage.group(3), q, body)
            elif self.command != 'GET':
                raise HttpError(405, 'method not allowed')
            elif url.path == '/api/v3/accelerator/get':
                result = cloud.accelerator_get(q, host)
            elif url.path == '/api/v3/node/ping':
                result = cloud.node_ping(q, host)
            elif url.path == '/api/v3/node/deliver':
                result = cloud.node_deliver(q, host)
            elif url.path == '/api/v3/session/csrf/enable':
                cloud.session(q, sid_header)
                token = uuid.uuid5(uuid.NAMESPACE_URL, q['sid']).hex
                headers = {'Set-Cookie': 'csrf_token=%s; Path=/' % token, 'Location': q.get('redirect_uri', '/')}
                self.send(302, b'', 'text/plain', headers)
                return
            elif url.path.startswith('/api/v3/'):
                result = cloud.services(url.path, q, sid_header)
            else:
                result = cloud.file(url.path)
        except HttpError as ex:
            self.send(ex.code, json.dumps({'error': str(ex)}).encode(), 'application/json')
            return
        if isinstance(result, bytes):
            self.send(200, result, 'application/octet-stream')
        else:
            self.send(200, json.dumps(result).encode(), 'application/json')

    def send(self, code, data, content_type, headers=None):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        scheme = 'https' if isinstance(self.connection, ssl.SSLSocket) else 'http'
        print('%s %s' % (scheme, fmt % args), flush=True)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, address, cloud, tls):
        super().__init__(address, Handler)
        self.cloud = cloud
        self.tls = tls

    def finish_request(self, request, client_address):
        # a TLS connection starts with a handshake record (0x16); anything else is plain HTTP
        if request.recv(1, socket.MSG_PEEK) == b'\x16':
            request = self.tls.wrap_socket(request, server_side=True)
        super().finish_request(request, client_address)
        self.shutdown_request(request)


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the imaging cloud.')
    parser.add_argument('--port', type=int, default=8443)
    parser.add_argument('--data', default=os.path.join(HERE, 'cloud.json'))
    parser.add_argument('--www', default=os.path.join(HERE, 'www'))
    args = parser.parse_args()
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(HERE, 'cloud.pem'), os.path.join(HERE, 'cloud.key'))
    server = Server(('localhost', args.port), Cloud(args.data, args.www), tls)
    print('cloud stand-in listening on port %d' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
