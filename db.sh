#!/usr/bin/env bash
# Installs MariaDB when missing, starts it on 127.0.0.1:3306 with a data folder of its own,
# sets root's password, loads schema.sql and makes the LAMPP folders the photos are written to.
set -e
cd "$(dirname "$0")"
command -v mariadbd >/dev/null || { apt-get update; apt-get install -y mariadb-server; }
dir=${TMPDIR:-/tmp}/peleza-mariadb
db="mariadb --socket=$dir/sock"
if ! mariadb-admin --socket=$dir/sock ping >/dev/null 2>&1; then
  [ -d $dir/mysql ] || mariadb-install-db --user=root --datadir=$dir >/dev/null
  mariadbd --user=root --datadir=$dir --socket=$dir/sock --bind-address=127.0.0.1 --port=3306 </dev/null >$dir/log 2>&1 &
  for i in $(seq 30); do mariadb-admin --socket=$dir/sock ping >/dev/null 2>&1 && break; sleep 1; done
fi
for host in $($db -N -e "SELECT host FROM mysql.user WHERE user='root'"); do
  $db -e "ALTER USER root@'$host' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('peleza_local')"
done
$db < schema.sql
mkdir -p /opt/lampp/htdocs/psmt/images /opt/lampp/htdocs/pidva/html/searches/photos
