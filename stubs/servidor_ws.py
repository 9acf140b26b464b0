# Stand-in for the collector's web service (not the real server): a small JSON-over-POST server for local tests.
#
# Usage: python3 stubs/servidor_ws.py PORT [FOLDER]
#   PORT 0 picks a free port. The bound port is printed as one line "PORT <n>" on stdout.
#   FOLDER keeps what is received (photos under fotos/, records in *.json); default is a new temp folder.
# Municipalities, collectors and scheduled inspections come from servidor_ws_dados.json next to this script.
# Only the Python 3 standard library is used. It listens on 127.0.0.1 only.

import base64
import json
import os
import secrets
import signal
import sys
import tempfile
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DADOS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "servidor_ws_dados.json")
MAX_BODY = 64 * 1024 * 1024


class Recusa(Exception):
    """A refused request: answered with status "200" and this message."""


class Estado:
    def __init__(self, municipios, pasta):
        self.municipios = municipios
        self.pasta = pasta
        self.lock = threading.Lock()
        self.apikeys = {}       # apikey -> {"municipio": nome, "token": token}
        self.confirmados = set()  # (municipio, codigo)
        self.protocolos = {}    # protocolo -> (municipio, coletor)
        self.pontos = set()     # (municipio, coletor, tipo_vistoria, codigo_vistoria)

    # ---- lookups (call with the lock held) ----

    def municipio(self, nome):
        for m in self.municipios:
            if m["nome"].strip().casefold() == nome:
                return m
        return None

    def municipio_da_chave(self, body):
        info = self.apikeys.get(str(body["apikey"]))
        if info is None:
            raise Recusa("Chave de acesso inválida.")
        return self.municipio(info["municipio"].strip().casefold())

    def coletor_do_pin(self, mun, pin):
        for c in mun["coletores"]:
            if str(c["pin"]) == pin:
                return c
        raise Recusa("PIN inválido.")

    def checar_protocolo(self, body):
        coletor = str(body["coletor"])
        dono = self.protocolos.get(str(body["protocolo"]))
        if dono is None or dono[1] != coletor:
            raise Recusa("Protocolo não reconhecido.")
        mun = self.municipio(dono[0].strip().casefold())
        if mun is None or not any(str(c["coletor"]) == coletor for c in mun["coletores"]):
            raise Recusa("Coletor não encontrado.")
        return dono[0], coletor

    # ---- storage (call with the lock held) ----

    def guardar(self, arquivo, registros):
        if not registros:
            return
        caminho = os.path.join(self.pasta, arquivo)
        lista = []
        if os.path.exists(caminho):
            with open(caminho, encoding="utf-8") as f:
                lista = json.load(f)
        lista.extend(registros)
        tmp = caminho + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(lista, f, ensure_ascii=False, indent=1)
        os.replace(tmp, caminho)

    def guardar_foto(self, nome, texto64):
        nome = os.path.basename(str(nome))
        if nome in ("", ".", ".."):
            raise Recusa("Nome de arquivo inválido.")
        try:
            dados = base64.b64decode(str(texto64), validate=True)
        except ValueError:
            raise Recusa("Imagem inválida.")
        if not dados:
            raise Recusa("Imagem inválida.")
        pasta = os.path.join(self.pasta, "fotos")
        os.makedirs(pasta, exist_ok=True)
        with open(os.path.join(pasta, nome), "wb") as f:
            f.write(dados)


def lista(body, chave):
    """A list sent either as a JSON array or as a string holding one (Android org.json)."""
    valor = body[chave]
    if isinstance(valor, str):
        valor = json.loads(valor)
    if not isinstance(valor, list):
        raise ValueError(chave)
    return valor


def com_id(registros, chave):
    """The records that are objects with a non-empty id, and their ids as strings."""
    guardados, ids = [], []
    for r in registros:
        if not isinstance(r, dict) or r.get(chave) is None:
            continue
        rid = str(r[chave]).strip()
        if rid:
            guardados.append(r)
            ids.append(rid)
    return guardados, ids


# ---- routes: each takes (estado, body) with the lock held and returns the extra answer keys ----

def registro(est, body):
    token = str(body.get("token") or "").strip()
    if not token:
        raise Recusa("Identificação do dispositivo ausente.")
    mun = est.municipio(str(body["municipio"]).strip().casefold())
    if mun is None:
        raise Recusa("Município não encontrado.")
    apikey = secrets.token_hex(16)
    est.apikeys[apikey] = {"municipio": mun["nome"], "token": token}
    return "Dispositivo registrado.", {"apikey": apikey, "gps_distancia": str(mun["gps_distancia"]),
                                       "gps_tempo": str(mun["gps_tempo"]), "gps_provider": str(mun["gps_provider"])}


def receber(est, body):
    mun = est.municipio_da_chave(body)
    col = est.coletor_do_pin(mun, str(body["pin"]))
    itens = []
    for v in col["vistorias"]:
        if (mun["nome"], str(v["codigo"])) not in est.confirmados:
            itens.append({k: v.get(k, "") for k in ("codigo", "protocolo", "datahora", "descricao",
                                                     "relato_solicitante", "observacoes", "latitude", "longitude")})
    return "%d vistoria(s) disponível(is)." % len(itens), {"_content": itens}


def confirmar(est, body):
    mun = est.municipio_da_chave(body)
    if body.get("acao") != "baixadosnocoletor":
        raise Recusa("Ação desconhecida.")
    codigos = [str(c).strip() for c in lista(body, "codigos")]
    for c in codigos:
        est.confirmados.add((mun["nome"], c))
    return "%d vistoria(s) confirmada(s)." % len(codigos), {}


def validar_coletor(est, body):
    mun = est.municipio_da_chave(body)
    col = est.coletor_do_pin(mun, str(body["pin"]))
    protocolo = uuid.uuid4().hex
    est.protocolos[protocolo] = (mun["nome"], str(col["coletor"]))
    return "Coletor validado.", {"coletor": str(col["coletor"]), "protocolo": protocolo}


def enviar(est, body):
    acao = body.get("acao")
    if acao not in ("dados", "fotos"):
        raise Recusa("Ação desconhecida.")
    mun, coletor = est.checar_protocolo(body)
    marca = {"_coletor": coletor, "_protocolo": str(body["protocolo"])}
    if acao == "fotos":
        est.guardar_foto(body["_arquivo"], body["_arquivo64"])
        return "", {"_del_id": str(body["_id"]), "_del_file": str(body["_arquivo"])}

    avulsas = lista(body, "_content_avulsas")
    agendadas = lista(body, "_content_agendadas")
    fotos = lista(body, "_content_fotos")
    pontos = lista(body, "_content_pontos")
    av_ok, av_ids = com_id(avulsas, "id")
    ag_ok, ag_ids = com_id(agendadas, "id")
    fo_ok, _ = com_id(fotos, "id")
    po_ok, po_ids = com_id(pontos, "id")
    for p in po_ok:
        est.pontos.add((mun, coletor, str(p.get("tipo_vistoria", "")).strip(),
                        str(p.get("codigo_vistoria", "")).strip()))
    sem_pontos = 0
    for tipo, registros in (("1", avulsas), ("2", agendadas)):
        for r in registros:
            rid = str(r.get("id", "")).strip() if isinstance(r, dict) else ""
            if not rid or (mun, coletor, tipo, rid) not in est.pontos:
                sem_pontos += 1
    est.guardar("vistorias_avulsas.json", [dict(r, **marca) for r in av_ok])
    est.guardar("vistorias_agendadas.json", [dict(r, **marca) for r in ag_ok])
    est.guardar("vistorias_fotos.json", [dict(r, **marca) for r in fo_ok])
    est.guardar("pontos.json", [dict(r, **marca) for r in po_ok])
    return "Dados recebidos.", {"_avulsas": av_ids, "_agendadas": ag_ids, "_pontos": po_ids,
                                "_sempontos": sem_pontos}


def patrimonio(est, body):
    acao = body.get("acao")
    if acao not in ("dados", "fotos"):
        raise Recusa("Ação desconhecida.")
    mun = est.municipio_da_chave(body)
    marca = {"_municipio": mun["nome"]}
    if acao == "fotos":
        est.guardar_foto(body["_arquivo"], body["_arquivo64"])
        est.guardar("arvores_fotos_recebidas.json", [dict(marca, ID=str(body["_id"]), REGISTRO=str(body["_registro"]),
                                                           DATAHORA=str(body["_datahora"]), ARQUIVO=str(body["_arquivo"]))])
        return "", {"_del_id": str(body["_id"]), "_del_file": str(body["_arquivo"])}
    arvores, ids = com_id(lista(body, "_content_arvores"), "ID")
    fotos, _ = com_id(lista(body, "_content_fotos"), "ID")
    est.guardar("arvores.json", [dict(r, **marca) for r in arvores])
    est.guardar("arvores_fotos.json", [dict(r, **marca) for r in fotos])
    return "%d árvore(s) recebida(s)." % len(ids), {"_arvores": ids}


ROTAS = {"Registro": registro, "Receber": receber, "Confirmar": confirmar,
         "ValidarColetor": validar_coletor, "Enviar": enviar, "PatrimonioArborio": patrimonio}


class Handler(BaseHTTPRequestHandler):
    estado = None

    def responder(self, resposta):
        dados = json.dumps(resposta, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def do_GET(self):
        self.responder({"status": "200", "message": "Requisição inválida."})

    def do_POST(self):
        body = None
        try:
            tamanho = int(self.headers.get("Content-Length") or 0)
            if tamanho <= 0 or tamanho > MAX_BODY:
                raise Recusa("Requisição inválida.")
            body = json.loads(self.rfile.read(tamanho).decode("utf-8"))
            if not isinstance(body, dict):
                raise Recusa("Requisição inválida.")
            rota = ROTAS.get(body.get("route"))
            if rota is None:
                raise Recusa("Rota desconhecida.")
            with self.estado.lock:
                mensagem, extra = rota(self.estado, body)
            resposta = {"status": "100", "message": mensagem}
            resposta.update(extra)
        except Recusa as e:
            resposta = {"status": "200", "message": str(e)}
        except Exception as e:
            sys.stderr.write("servidor_ws: requisição recusada: %r\n" % (e,))
            resposta = {"status": "200", "message": "Requisição inválida."}
        # The app reads "_sempontos" before looking at the status, so a refusal of
        # Enviar/dados carries it too, or the app would never show the message.
        if resposta["status"] != "100" and isinstance(body, dict) \
                and body.get("route") == "Enviar" and body.get("acao") == "dados":
            resposta["_sempontos"] = 0
        self.responder(resposta)

    def log_message(self, formato, *args):
        pass


def main():
    if len(sys.argv) not in (2, 3):
        sys.stderr.write("uso: python3 servidor_ws.py PORTA [PASTA]\n")
        sys.exit(2)
    porta = int(sys.argv[1])
    pasta = sys.argv[2] if len(sys.argv) == 3 else tempfile.mkdtemp(prefix="servidor_ws_")
    os.makedirs(pasta, exist_ok=True)
    with open(DADOS, encoding="utf-8") as f:
        municipios = json.load(f)
    Handler.estado = Estado(municipios, pasta)
    servidor = ThreadingHTTPServer(("127.0.0.1", porta), Handler)
    print("PORT %d" % servidor.server_address[1], flush=True)
    sys.stderr.write("servidor_ws: guardando em %s\n" % pasta)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    try:
        servidor.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        servidor.server_close()


if __name__ == "__main__":
    main()
