#!/usr/bin/env bash
# Installs (Debian packages) and starts, where not running: MariaDB (database union_njust, user union),
# Redis, the FTP server (pyftpdlib, port 2121) and the SMS gateway stand-in (stubs/sms_gateway.py, port 8099).
set -e
cd "$(dirname "$0")/.."
up() { (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null; }
wait_up() { for i in $(seq 60); do up $1 && return 0; sleep 1; done; echo "port $1 did not open" >&2; return 1; }
need=""
command -v mariadbd >/dev/null || need="$need mariadb-server"
command -v redis-server >/dev/null || need="$need redis-server"
/usr/bin/python3 -c "import pyftpdlib" 2>/dev/null || need="$need python3-pyftpdlib"
if [ -n "$need" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi
if ! up 3306; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    nohup mariadbd --user=mysql --bind-address=127.0.0.1 >/tmp/mariadb.log 2>&1 &
    wait_up 3306
fi
mysql -e "CREATE DATABASE IF NOT EXISTS union_njust CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'union'@'127.0.0.1' IDENTIFIED BY 'union';
GRANT ALL ON union_njust.* TO 'union'@'127.0.0.1';"
up 6379 || redis-server --port 6379 --bind 127.0.0.1 --daemonize yes --pidfile /tmp/redis.pid --save ''
if ! up 2121; then
    mkdir -p /srv/ftproot
    nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -u ftpuser -P ftppass -d /srv/ftproot -w >/tmp/ftp.log 2>&1 &
fi
up 8099 || (cd /tmp && nohup python3 "$OLDPWD/stubs/sms_gateway.py" 8099 >/tmp/sms.log 2>&1 &)
wait_up 6379 && wait_up 2121 && wait_up 8099
