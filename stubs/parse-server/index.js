// The app's cloud host, for the tests and for trying the app: the real Parse Server from npm,
// mounted at /parse on 127.0.0.1:1337 (PARSE_PORT overrides the port), on the PostgreSQL
// database named by PARSE_DATABASE_URI, with the master key PARSE_MASTER_KEY.
'use strict';

const express = require('express');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PARSE_PORT || 1337);
for (const name of ['PARSE_MASTER_KEY', 'PARSE_DATABASE_URI']) {
  if (!process.env[name]) {
    console.error(`parse-server: set ${name}`);
    process.exit(1);
  }
}

const MONTHS = 'Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec'.split(' ');

// "Thu Dec 17 18:08:16 UTC 2026" (EEE MMM dd HH:mm:ss zzz yyyy) to a Date, or null.
function parseJavaDate(text) {
  const m = /^\s*[A-Za-z]{3}\s+([A-Za-z]{3})\s+(\d{1,2})\s+(\d{1,2}):(\d{2}):(\d{2})\s+(\S+)\s+(\d{4})\s*$/
    .exec(String(text));
  if (!m) return null;
  const month = MONTHS.indexOf(m[1]);
  if (month < 0) return null;
  // UTC, GMT or an offset such as GMT+05:30; another zone name is not read
  const zone = /^(?:GMT|UTC)(?:([+-])(\d{1,2}):?(\d{2})?)?$/i.exec(m[6]);
  if (!zone) return null;
  const offset = (zone[1] === '-' ? -1 : 1) * (Number(zone[2] || 0) * 60 + Number(zone[3] || 0));
  return new Date(Date.UTC(Number(m[7]), month, Number(m[2]), Number(m[3]), Number(m[4]), Number(m[5])) - offset * 60000);
}

function cloud(Parse) {
  // Whether the caller can see an object of any class named in the params updated since the
  // date given for it ("" or an unparseable date: whether it sees any object of that class).
  Parse.Cloud.define('hasChangesSinceUpdatedAt', async request => {
    if (!request.user) return false;
    const sessionToken = request.user.getSessionToken();
    for (const [className, since] of Object.entries(request.params || {})) {
      const query = new Parse.Query(className);
      const date = since ? parseJavaDate(since) : null;
      if (date) query.greaterThanOrEqualTo('updatedAt', date); // the string has whole seconds
      if (await query.first({ sessionToken })) return true;
    }
    return false;
  });
}

async function main() {
  const server = new ParseServer({
    appId: 'com.norvelin.skysafari5',
    masterKey: process.env.PARSE_MASTER_KEY,
    masterKeyIps: ['127.0.0.1', '::1'],
    databaseURI: process.env.PARSE_DATABASE_URI,
    serverURL: `http://127.0.0.1:${port}/parse`,
    enableAnonymousUsers: true,
    allowClientClassCreation: true,
    cloud,
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => {
    console.log(`parse-server listening on http://127.0.0.1:${port}/parse`);
  }).on('error', error => {
    console.error(`parse-server: ${error.message}`);
    process.exit(1);
  });
}

main().catch(error => {
  console.error('parse-server: could not start:', error);
  process.exit(1);
});
