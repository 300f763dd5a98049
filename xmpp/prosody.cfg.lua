-- The app's XMPP server for this machine: Debian's prosody on localhost:5222, with in-band
-- registration, plain authentication and vcard-temp. xmpp/start.sh fills in DATA_DIR.
daemonize = false
run_as_root = true
pidfile = "DATA_DIR/prosody.pid"
data_path = "DATA_DIR"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "register"; "vcard"; "legacyauth"; "ping" }
modules_disabled = { "s2s" }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
log = { info = "DATA_DIR/prosody.log" }

VirtualHost "localhost"
