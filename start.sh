#!/usr/bin/env bash
# Starts the MPI service on this machine: MariaDB (when it is down), the database and its user,
# the tables, then the web application with SolrCloud inside it (mvn jetty:run, in the
# foreground; Ctrl-C stops it). Settings come from the environment; the defaults fit this machine.
set -euo pipefail
cd "$(dirname "$0")"

MPI_HOST=${MPI_HOST:-127.0.0.1}          # address the web application listens on
MPI_PORT=${MPI_PORT:-8080}               # its HTTP port; the embedded ZooKeeper takes MPI_PORT+1000, the index target/solr-home-MPI_PORT
MPI_DB_NAME=${MPI_DB_NAME:-mpi}
MPI_DB_USER=${MPI_DB_USER:-mpi}
MPI_DB_PASSWORD=${MPI_DB_PASSWORD:-mpi}
MPI_MAIL_HOST=${MPI_MAIL_HOST:-localhost}
MPI_MAIL_PORT=${MPI_MAIL_PORT:-25}
MPI_DOMAIN=${MPI_DOMAIN:-mpi}            # this node's RPC domain: services <domain>.mpiWriter, <domain>.mpiProvider
MPI_ZK=${MPI_ZK:-$MPI_HOST:$((MPI_PORT + 1000))}  # ZooKeeper of the domain's nodes and index: a further node of a domain names its first node's
MPI_SLAVE=${MPI_SLAVE:-false}            # true on a further node of a domain: it leaves the syncs and Solr commits to the first
MPI_PARENT=${MPI_PARENT:-}               # the parent domain, if any: persons are looked up there and changes sent up
MPI_HAS_CHILD=${MPI_HAS_CHILD:-false}    # true: changes are sent down to the child domains that hold the person
MPI_RPC_URLS=${MPI_RPC_URLS:-}           # the other domains' RPC: domain=hessian://host:port/BS-MPI3.0/rpc,...

# MariaDB (Debian's package), as root over its socket
if ! mariadb-admin ping >/dev/null 2>&1; then
	install -d -o mysql -g root /run/mysqld
	start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
	for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 0.5; done
fi
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$MPI_DB_NAME\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$MPI_DB_USER'@'localhost' IDENTIFIED BY '$MPI_DB_PASSWORD';
CREATE USER IF NOT EXISTS '$MPI_DB_USER'@'127.0.0.1' IDENTIFIED BY '$MPI_DB_PASSWORD';
GRANT ALL ON \`$MPI_DB_NAME\`.* TO '$MPI_DB_USER'@'localhost';
GRANT ALL ON \`$MPI_DB_NAME\`.* TO '$MPI_DB_USER'@'127.0.0.1';
SQL
mariadb -uroot "$MPI_DB_NAME" < src/main/resources/mpi/sql/mpi.sql

exec mvn -B jetty:run \
	-Dmpi.host="$MPI_HOST" -Dmpi.port="$MPI_PORT" -Dmpi.zkAddress="$MPI_ZK" -Dmpi.solrHome="$PWD/target/solr-home-$MPI_PORT" \
	-Dmpi.domain="$MPI_DOMAIN" -Dmpi.slave="$MPI_SLAVE" -Dmpi.parentDomain="$MPI_PARENT" -Dmpi.hasChild="$MPI_HAS_CHILD" -Dmpi.rpcUrls="$MPI_RPC_URLS" \
	-Dmpi.db.url="jdbc:mariadb://127.0.0.1:3306/$MPI_DB_NAME" -Dmpi.db.user="$MPI_DB_USER" -Dmpi.db.password="$MPI_DB_PASSWORD" \
	-Dmpi.mail.host="$MPI_MAIL_HOST" -Dmpi.mail.port="$MPI_MAIL_PORT" \
	"$@"
