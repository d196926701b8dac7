-- Stand-in XMPP server for the backend stand-in (stubs/backend): Debian's prosody 0.12 on loopback.
-- Plain c2s (no TLS offered), SCRAM-SHA-1/PLAIN auth, stream management (XEP-0198), ping, offline storage.
-- Values come from the environment (start.sh sets them): LK_XMPP_DATA (data dir), LK_XMPP_PORT, LK_XMPP_DOMAIN.
local data = os.getenv("LK_XMPP_DATA") or "/tmp/lk-prosody"
local domain = os.getenv("LK_XMPP_DOMAIN") or "localhost"
pidfile = data .. "/prosody.pid"
data_path = data
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(os.getenv("LK_XMPP_PORT") or "5222") }
s2s_ports = { }
c2s_direct_tls_ports = { }
legacy_ssl_ports = { }
certificates = data
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "smacks"; "offline"; "posix" }
modules_disabled = { "s2s"; "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
log = { info = data .. "/prosody.log"; error = data .. "/prosody.err" }
VirtualHost(domain)
