#!/bin/bash
# Installs (when missing) and starts MariaDB and Redis on loopback, then creates
# the database and user named in src/main/resources/application.properties.
set -e
cd "$(dirname "$0")/.."
prop() { grep "^$1=" src/main/resources/application.properties | cut -d= -f2-; }
DB_NAME=$(prop db.name); DB_USER=$(prop db.user); DB_PASS=$(prop db.password)
REDIS_PORT=$(prop redis.port)

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server >/dev/null
fi

# the CJK font of the printed reports (site.obvoro.common.core.FontConfig)
if [ ! -f /usr/share/fonts/truetype/wqy/wqy-microhei.ttc ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q fonts-wqy-microhei >/dev/null
fi

mkdir -p /etc/mysql/mariadb.conf.d
cat > /etc/mysql/mariadb.conf.d/99-manufacture.cnf <<CNF
[mysqld]
bind-address=127.0.0.1
lower_case_table_names=1
CNF

if mariadb-admin ping >/dev/null 2>&1 && [ "$(mariadb -N -e 'select @@lower_case_table_names')" != "1" ]; then
    mariadb-admin shutdown
    sleep 2
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    if [ ! -d /var/lib/mysql/mysql ]; then
        mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    fi
    (mariadbd-safe --user=mysql >/dev/null 2>&1 &)
    for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASS';
GRANT ALL ON \`${DB_NAME}%\`.* TO '$DB_USER'@'localhost';
GRANT ALL ON \`${DB_NAME}%\`.* TO '$DB_USER'@'127.0.0.1';"

if ! redis-cli -p "$REDIS_PORT" ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port "$REDIS_PORT" --daemonize yes --save '' >/dev/null
    for i in $(seq 1 30); do redis-cli -p "$REDIS_PORT" ping >/dev/null 2>&1 && break; sleep 1; done
fi
echo "MariaDB and Redis are running"
