-- Prosody (Debian's prosody 0.12) as the messenger's XMPP server on loopback, for the runs and tests.
-- stubs/start-servers.sh starts it as the prosody user with QTM_PROSODY_DATA set to a folder the
-- prosody user owns; the account API stand-in registers its users here (prosodyctl register).
local data = ENV_QTM_PROSODY_DATA or "/var/lib/prosody"

data_path = data
pidfile = data .. "/prosody.pid"
certificates = data .. "/certs"
log = { { levels = { min = "info" }, to = "console" } }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
allow_registration = false

modules_enabled = {
	"roster"; "saslauth"; "disco"; "carbons"; "pep"; "private"; "blocklist";
	"vcard4"; "vcard_legacy"; "version"; "uptime"; "time"; "ping";
	"offline"; "mam"; "csi_simple"; "smacks"; "bookmarks"; "lastactivity";
}
modules_disabled = { "s2s" }

http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = {}
proxy65_ports = { 7777 }
http_external_url = "http://localhost:5280/"
http_default_host = "upload.localhost"

VirtualHost "localhost"

Component "conference.localhost" "muc"
	modules_enabled = { "muc_mam" }

-- file transfer through the server's SOCKS5 proxy (the j_port 7777 the login stores)
Component "proxy.localhost" "proxy65"
	proxy65_address = "127.0.0.1"

Component "upload.localhost" "http_file_share"
	http_file_share_size_limit = 16 * 1024 * 1024
