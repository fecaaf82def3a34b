// Seeds the Parse server (the app's street, house and place data) from the geo data file, with the
// master key over REST: the schemas, then the objects, then the Street.houses relations.
// Usage: node seed.js SERVER_URL APP_ID MASTER_KEY GEODATA_FILE (run by ../servers.sh start)
'use strict';
const fs = require('fs');

const [serverUrl, appId, masterKey, file] = process.argv.slice(2);

async function call(method, path, body) {
  const response = await fetch(serverUrl.replace(/\/$/, '') + path, {
    method,
    headers: {'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json'},
    body: JSON.stringify(body),
  });
  const json = await response.json();
  if (!response.ok) {
    throw new Error(method + ' ' + path + ': ' + JSON.stringify(json));
  }
  return json;
}

// anyone may read, only the master key may write
const readOnly = {
  find: {'*': true}, get: {'*': true}, count: {'*': true},
  create: {}, update: {}, delete: {}, addField: {}, protectedFields: {'*': []},
};

function geoPoint(row) {
  return {__type: 'GeoPoint', latitude: row.lat, longitude: row.lng};
}

async function main() {
  const data = JSON.parse(fs.readFileSync(file, 'utf8'));
  const schemas = {
    StreetHouse: {name: {type: 'String'}, location: {type: 'GeoPoint'}},
    Street: {name: {type: 'String'}, cityId: {type: 'Number'}, houses: {type: 'Relation', targetClass: 'StreetHouse'}},
    GeoObject: {name: {type: 'String'}, cityId: {type: 'Number'}, location: {type: 'GeoPoint'}},
  };
  for (const className of Object.keys(schemas)) {
    await call('POST', '/schemas/' + className, {className, fields: schemas[className], classLevelPermissions: readOnly});
  }
  const relations = [];
  let houses = 0;
  let objects = 0;
  for (const city of data.cities) {
    for (const street of city.streets) {
      const streetId = (await call('POST', '/classes/Street', {name: street.name, cityId: city.port})).objectId;
      const pointers = [];
      for (const house of street.houses) {
        const houseId = (await call('POST', '/classes/StreetHouse', {name: house.name, location: geoPoint(house)})).objectId;
        pointers.push({__type: 'Pointer', className: 'StreetHouse', objectId: houseId});
        houses++;
      }
      relations.push([streetId, pointers]);
    }
    for (const object of city.objects) {
      await call('POST', '/classes/GeoObject', {name: object.name, cityId: city.port, location: geoPoint(object)});
      objects++;
    }
  }
  for (const [streetId, pointers] of relations) {
    await call('PUT', '/classes/Street/' + streetId, {houses: {__op: 'AddRelation', objects: pointers}});
  }
  console.log('seeded ' + relations.length + ' streets, ' + houses + ' houses, ' + objects + ' places');
}

main().catch((error) => {
  console.error(error.message);
  process.exit(1);
});
