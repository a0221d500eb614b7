#!/usr/bin/env bash
# Creates the runtime's database (if missing) and loads the *.sql files of this folder into it, in name order.
# Safe to run again: tables and sample rows that exist already are kept.
# Settings (environment): INTERACT_DB_HOST (localhost), INTERACT_DB_PORT (3306), INTERACT_DB_NAME (interact),
# INTERACT_DB_USER (root), INTERACT_DB_PASSWORD (empty).
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"
db="${INTERACT_DB_NAME:-interact}"
mysql=(mysql --protocol=TCP -h "${INTERACT_DB_HOST:-localhost}" -P "${INTERACT_DB_PORT:-3306}" -u "${INTERACT_DB_USER:-root}")
if [ -n "${INTERACT_DB_PASSWORD:-}" ]; then
  mysql+=("-p${INTERACT_DB_PASSWORD}")
fi
"${mysql[@]}" -e "CREATE DATABASE IF NOT EXISTS \`${db}\` CHARACTER SET utf8mb4"
for f in "$dir"/*.sql; do
  "${mysql[@]}" "$db" < "$f"
done
echo "database ${db} loaded from ${dir}"
