#!/bin/bash
# Starts and stops the servers the app talks to, all on 127.0.0.1: the dispatch API and SMS gateway
# stand-in (stubserver, port 8089), and the Parse server (port 1337, seeded from geodata.json) on a
# PostgreSQL cluster of its own (port 5439). Installs what is missing. Logs, the cluster and the PID
# file are in $TAXI2_SERVERS_DIR (default /tmp/taxi2-servers); $TAXI2_CAR_DELAY_MS (default 10000)
# is the time the stand-in takes to assign a car to an order.
# Usage: bash stubs/servers.sh start|stop
set -euo pipefail

STUBS="$(cd "$(dirname "$0")" && pwd)"
RUN="${TAXI2_SERVERS_DIR:-/tmp/taxi2-servers}"
PIDS="$RUN/pids"
PG_PORT=5439
PARSE_PORT=1337
STUB_PORT=8089
APP_ID=taxi2
CLIENT_KEY=taxi2-client
MASTER_KEY=taxi2-master
DB=taxi2

pg_bin() {
    ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1
}

# PostgreSQL refuses to run as root: as root its commands run as the postgres user
as_postgres() {
    if [ "$(id -u)" = 0 ]; then
        (cd / && runuser -u postgres -- "$@")
    else
        "$@"
    fi
}

wait_for() {
    local url="$1" name="$2" i
    for i in $(seq 120); do
        if curl -sf -o /dev/null "$url"; then
            return 0
        fi
        sleep 0.5
    done
    echo "$name does not answer at $url; see the logs in $RUN" >&2
    return 1
}

stop() {
    local pid i
    if [ -f "$PIDS" ]; then
        while read -r pid; do
            kill "$pid" 2>/dev/null || true
            for i in $(seq 50); do
                kill -0 "$pid" 2>/dev/null || break
                sleep 0.2
            done
        done < "$PIDS"
        rm -f "$PIDS"
    fi
    if [ -f "$RUN/pg/postmaster.pid" ]; then
        as_postgres "$(pg_bin)/pg_ctl" -D "$RUN/pg" -m fast -w stop >> "$RUN/postgres.log" 2>&1 || true
    fi
}

start() {
    stop
    mkdir -p "$RUN"
    if [ -z "$(pg_bin)" ]; then
        echo "installing postgresql" >&2
        (export DEBIAN_FRONTEND=noninteractive; apt-get update -qq && apt-get install -y -qq postgresql) > "$RUN/apt.log" 2>&1
    fi
    if [ ! -d "$STUBS/parse/node_modules" ]; then
        echo "installing parse-server" >&2
        (cd "$STUBS/parse" && npm ci --no-audit --no-fund) > "$RUN/npm.log" 2>&1
    fi
    local bin
    bin="$(pg_bin)"

    # a new cluster each start, so the database is empty when it is seeded
    rm -rf "$RUN/pg"
    mkdir -p "$RUN/pg"
    : > "$RUN/postgres.log"
    if [ "$(id -u)" = 0 ]; then
        chown postgres: "$RUN/pg" "$RUN/postgres.log"
    fi
    as_postgres "$bin/initdb" -D "$RUN/pg" -U postgres -A trust -E UTF8 --locale=C >> "$RUN/postgres.log" 2>&1
    as_postgres "$bin/pg_ctl" -D "$RUN/pg" -l "$RUN/postgres.log" -w \
        -o "-p $PG_PORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=$RUN/pg" start > /dev/null
    "$bin/psql" -q -h 127.0.0.1 -p "$PG_PORT" -U postgres -d postgres \
        -c "CREATE ROLE $DB LOGIN PASSWORD '$DB'" -c "CREATE DATABASE $DB OWNER $DB" >> "$RUN/postgres.log" 2>&1

    # node itself, so that $! is the server's PID; its log files go to $RUN too
    (cd "$STUBS/parse" && export PARSE_SERVER_LOGS_FOLDER="$RUN/parse-logs" &&
        exec node node_modules/.bin/parse-server --appId "$APP_ID" --clientKey "$CLIENT_KEY" \
        --masterKey "$MASTER_KEY" --databaseURI "postgres://$DB:$DB@127.0.0.1:$PG_PORT/$DB" \
        --port "$PARSE_PORT" --host 127.0.0.1 --mountPath /parse) > "$RUN/parse.log" 2>&1 &
    echo $! >> "$PIDS"
    java "$STUBS/stubserver/StubServer.java" "$STUB_PORT" "$STUBS/geodata.json" "${TAXI2_CAR_DELAY_MS:-10000}" \
        > "$RUN/stubserver.log" 2>&1 &
    echo $! >> "$PIDS"

    wait_for "http://127.0.0.1:$PARSE_PORT/parse/health" "The Parse server"
    wait_for "http://127.0.0.1:$STUB_PORT/api/geodata/streets" "The stand-in"
    node "$STUBS/parse/seed.js" "http://127.0.0.1:$PARSE_PORT/parse" "$APP_ID" "$MASTER_KEY" \
        "$STUBS/geodata.json" > "$RUN/seed.log" 2>&1 || { echo "seeding failed; see $RUN/seed.log" >&2; return 1; }
    echo "servers started (logs in $RUN)"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
